/*
 * Turns a per-channel key function into a lookup by index into a fixed list; an out-of-range index
 * throws.
 */
package com.talrenor.app.ui.home

import com.talrenor.app.data.local.ChannelEntity

internal class ItemKeyAt(
    private val key: (ChannelEntity) -> Any?,
    private val items: List<ChannelEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
