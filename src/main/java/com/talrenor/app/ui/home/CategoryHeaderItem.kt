/*
 * Shows a category header as an item in a TV lazy list by handing the title to CategoryHeader.
 */
package com.talrenor.app.ui.home

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

@Composable
fun TvLazyListItemScope.CategoryHeaderItem(category: String) {
    CategoryHeader(category)
}
