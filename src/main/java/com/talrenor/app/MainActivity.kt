package com.talrenor.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.talrenor.app.ui.channelform.ChannelFormScreen
import com.talrenor.app.ui.channellist.ChannelListScreen
import com.talrenor.app.ui.home.HomeScreen
import com.talrenor.app.ui.navigation.Screen
import com.talrenor.app.ui.settings.AutoLoadScreen
import com.talrenor.app.ui.settings.LoginScreen
import com.talrenor.app.ui.settings.SettingsScreen
import com.talrenor.app.ui.theme.IPTVFireTVTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            IPTVFireTVTheme {
                val navController = rememberNavController()
                NavHost(navController = navController, startDestination = Screen.Home.route) {
                    composable(Screen.Home.route) { HomeScreen(navController) }
                    composable(Screen.Settings.route) { SettingsScreen(navController) }
                    composable(Screen.Login.route) { LoginScreen(navController) }
                    composable(Screen.AutoLoad.route) { AutoLoadScreen(navController) }
                    composable(Screen.ChannelList.route) { ChannelListScreen(navController) }
                    composable(
                        Screen.ChannelForm.route,
                        arguments = listOf(navArgument("channelId") {
                            type = NavType.StringType
                            nullable = true
                        })
                    ) { entry ->
                        ChannelFormScreen(entry.arguments?.getString("channelId")?.toLongOrNull(), navController)
                    }
                }
            }
        }
    }
}
