/*
 * Gives each ChannelEntity its Long id as an identifying key.
 */
package com.talrenor.app.ui.home

import com.talrenor.app.data.local.ChannelEntity

internal val ChannelIdKey: (ChannelEntity) -> Long = { it.id }
