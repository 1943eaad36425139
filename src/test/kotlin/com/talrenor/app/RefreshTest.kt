/*
 * Logs in against a StandIn server and changes the server's catalog once. It then moves time
 * forward two minutes at a time, expecting Home to follow the change and to show a toast only when
 * a refresh finds something new.
 */
package com.talrenor.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Home refreshes the catalog at once and every 2 minutes while it is started. */
@RunWith(AndroidJUnit4::class)
class RefreshTest {
    @get:Rule
    val rule = appRule()
    private val server = StandIn()

    @After
    fun stop() = server.close()

    @Test
    fun homeFollowsTheServersCatalog() {
        launchApp { settingsDataStore.setLogin(server.url, "demo", "demo123") }
        rule.waitForText("Deportes HD")
        rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Actualizado correctamente — hay listas nuevas" }
        val toasts = ShadowToast.shownToastCount()

        server.edit {
            getJSONArray("channels").getJSONObject(0).put("nombre", "Noticias 24 HD")
            // Keeps channels 1, 3 and 4 for the user, so Deportes HD must then leave Home.
            getJSONArray("users").getJSONObject(0).put("channels", JSONArray("[1, 3, 4]"))
        }
        rule.later(120_000)
        rule.waitForText("Noticias 24 HD")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Deportes HD").fetchSemanticsNodes().isEmpty() }
        rule.waitUntil(15_000) { ShadowToast.shownToastCount() == toasts + 1 }

        rule.later(120_000)
        // Three catalog fetches means one at start and one after each two minutes; the last found
        // no change and so must bring no toast.
        rule.waitUntil(15_000) { server.requests.count { "canales.json" in it } == 3 }
        rule.waitForIdle()
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
    }
}
