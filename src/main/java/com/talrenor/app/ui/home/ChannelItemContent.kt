/*
 * Draws the channel at a given list index as a sidebar row. Its focus target, display number,
 * selection highlight and tap action all come from the shared state passed in.
 */
package com.talrenor.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

import com.talrenor.app.data.local.ChannelEntity
import com.talrenor.app.ui.player.PlayerViewModel

@Composable
fun TvLazyListItemScope.ChannelItemContent(
    index: Int,
    items: List<ChannelEntity>,
    channelFocusRequesters: SnapshotStateMap<Long, FocusRequester>,
    numeros: State<Map<Long, Int>>,
    currentChannel: State<ChannelEntity?>,
    playerViewModel: PlayerViewModel,
) {
    val entity = items[index]
    // getOrPut creates a requester only the first time an id is seen, so each channel keeps one
    // requester across recompositions.
    val requester = channelFocusRequesters.getOrPut(entity.id) { FocusRequester() }
    // A channel missing from the numbering map is shown as number 0.
    val number = numeros.value[entity.id] ?: 0
    val current = currentChannel.value
    // No row is highlighted while no channel is current.
    ChannelSidebarItem(
        channel = entity,
        number = number,
        isSelected = current != null && entity.id == current.id,
        onClick = channelTapAction(playerViewModel, entity),
        modifier = Modifier.focusRequester(requester),
    )
}
