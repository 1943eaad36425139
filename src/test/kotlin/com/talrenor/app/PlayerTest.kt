/*
 * Each test runs its own StandIn server and registers a silent AAC decoder so ExoPlayer can
 * prepare under Robolectric. It then seeds DataStore, launches the app, and moves both clocks
 * forward while the app plays. Results come from three places: the server's request log, the
 * ExoPlayer found in the view tree, and the stored settings. The server process is killed after
 * every test.
 */
package com.talrenor.app

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Playing a channel from the stand-in's HLS streams, and how failures show. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class PlayerTest {
    @get:Rule
    val rule = appRule()
    private val server = StandIn()

    @Before
    fun decoder() = aacDecoder()

    @After
    fun stop() = server.close()

    private fun settings() = runBlocking { app.settingsDataStore.settings.first() }

    /**
     * Prefix match, so every fetch of that channel's playlist counts, whatever follows the path.
     */
    private fun playlistRequests(channel: Int) = server.requests.count { it.startsWith("GET /live/$channel/index.m3u8") }

    @Test
    fun aRowPlaysItsChannel() {
        val scenario = launchApp {
            settingsDataStore.setLogin(server.url, "demo", "demo123")
            settingsDataStore.setAutoQuality(false)
        }
        rule.waitForText("Deportes HD")
        // Freezing the server keeps the tuning message up until the wait below has seen it; it is
        // released right after.
        server.hold(true)
        rule.clickText("Deportes HD")
        rule.waitForText("Sintonizando…")
        server.hold(false)
        // Each poll moves both clocks 100 ms, so buffering and the player's state changes go on
        // while waiting.
        rule.waitUntil(15_000) { rule.later(100); scenario.player().playbackState == Player.STATE_READY }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Sintonizando…").fetchSemanticsNodes().isEmpty() }
        assertTrue(server.requests.contains("GET /live/2/index.m3u8 device=${settings().deviceId}"))
        // Auto quality was switched off in the seed, and that must force the highest supported
        // bitrate.
        assertTrue(scenario.player().trackSelectionParameters.forceHighestSupportedBitrate)
        assertEquals(settings().lastChannelId, runBlocking { app.channelRepository.channels.first() }[1].id)

        // Two nodes show the channel name once it plays; five seconds later one of them must be
        // gone.
        assertEquals(2, rule.onAllNodesWithText("Deportes HD").fetchSemanticsNodes().size)
        rule.later(5_000)
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Deportes HD").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun aBusyChannelSaysSoAndTriesAgainIn10Seconds() {
        // Marks the first channel busy in the data file, which the server reads again on its next
        // request.
        server.edit { getJSONArray("channels").getJSONObject(0).put("busy", true) }
        launchApp { settingsDataStore.setLogin(server.url, "demo", "demo123") }
        rule.clickText("Noticias 24")
        rule.waitForText("Esta señal no está disponible ahora.\nProbando otra entrada…")
        val tries = playlistRequests(1)
        // There is no retry yet at 9 s, and the extra second below must bring one, so the retry
        // comes at 10 s.
        rule.later(9_000)
        assertEquals(tries, playlistRequests(1))
        rule.later(1_000)
        rule.waitUntil(15_000) { rule.later(50); playlistRequests(1) > tries }
    }

    @Test
    fun aFailureReconnectsOrOffersARetry() {
        // A channel pointing at /live/99 on the server; the test expects its playback to fail.
        launchApp { channelRepository.addChannel("Roto", "${server.url}/live/99/index.m3u8") }
        rule.clickText("Roto")
        rule.waitForText("Reconectando (intento 1)...")
        rule.later(3_000)
        rule.waitForText("Reconectando (intento 2)...")

        // With reconnecting off, the next failure shows the error instead of a third attempt.
        runBlocking { app.settingsDataStore.setAutoReconnect(false) }
        rule.later(3_000)
        rule.waitForText("No se pudo reproducir el canal.")
        val tries = server.requests.size
        // Pressing OK on Reintentar through a key event must send new requests and end in the same
        // error.
        rule.onNodeWithText("Reintentar").requestFocus().performKeyInput { pressKey(Key.Enter) }
        rule.waitUntil(15_000) { rule.later(50); server.requests.size > tries }
        rule.waitForText("No se pudo reproducir el canal.")
        rule.waitForText("Configuracion")
    }

    @Test
    fun theNextStartResumesTheLastChannelInFullscreen() {
        val scenario = launchApp {
            channelRepository.importFromUrl("${server.url}/lista.json")
            // The third stored channel becomes the last channel, so the next start tunes it
            // without a click.
            settingsDataStore.setLastChannelId(channelRepository.channels.first()[2].id)
        }
        rule.waitUntil(15_000) { rule.later(100); playlistRequests(3) > 0 }
        rule.waitForText("Cine Clásico")
        // No Configuracion on screen means the channel opened in fullscreen rather than on the
        // list.
        assertTrue(rule.onAllNodesWithText("Configuracion").fetchSemanticsNodes().isEmpty())
        rule.waitUntil(15_000) { rule.later(100); scenario.player().playbackState == Player.STATE_READY }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Sintonizando…").fetchSemanticsNodes().isEmpty() }
    }
}
