/*
 * Names each navigation destination by a fixed route string, one object per screen.
 */
package com.talrenor.app.ui.navigation

sealed class Screen(val route: String) {
    data object AutoLoad : Screen("auto_load")
    data object Login : Screen("login")
    data object Home : Screen("home")
    data object ChannelList : Screen("channel_list")
    data object Settings : Screen("settings")
    data object ChannelForm : Screen("channel_form?channelId={channelId}") {
        fun createRoute(channelId: Long? = null): String {
            // createRoute(5) gives channel_form?channelId=5, while null drops the query entirely,
            // leaving just channel_form.
            return if (channelId != null) "channel_form?channelId=$channelId" else "channel_form"
        }
    }
}
