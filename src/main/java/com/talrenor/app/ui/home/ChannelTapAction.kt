/*
 * Builds a click handler that loads the given channel into the player, then switches the player to
 * fullscreen.
 */
package com.talrenor.app.ui.home

import com.talrenor.app.data.local.ChannelEntity
import com.talrenor.app.ui.player.PlayerViewModel

internal fun channelTapAction(
    playerViewModel: PlayerViewModel,
    channel: ChannelEntity,
): () -> Unit = {
    playerViewModel.loadChannel(channel.id)
    playerViewModel.setFullscreen(true)
}
