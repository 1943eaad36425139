/*
 * Turns a per-channel content-type function into a lookup by index into a fixed channel list; the
 * index must be in range.
 */
package com.talrenor.app.ui.home

import com.talrenor.app.data.local.ChannelEntity

internal class ItemContentTypeAt(
    private val contentType: (ChannelEntity) -> Any?,
    private val items: List<ChannelEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
