/*
 * Refreshes from the server at once, then every 120,000 ms (two minutes) until the coroutine is
 * cancelled.
 */
package com.talrenor.app.ui.home

import kotlinx.coroutines.delay

internal suspend fun periodicRefresh(homeViewModel: HomeViewModel) {
    homeViewModel.refreshFromServer()
    while (true) {
        delay(2 * 60 * 1000L)
        homeViewModel.refreshFromServer()
    }
}
