/*
 * Launches MainActivity with the plain Compose rule, without seeding or clearing DataStore, and
 * checks that the splash with the version text gives way to the empty Home.
 */
package com.talrenor.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashGivesWayToHome() {
        rule.onNodeWithText("versión 3.4").assertIsDisplayed()
        // Each poll advances the main looper 100 ms, so the splash's timed switch can happen while
        // waiting.
        rule.waitUntil(15_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            rule.onAllNodesWithText("No hay canales. Ve a Configuracion para agregar el primero.").fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("Configuracion").assertIsDisplayed()
    }
}
