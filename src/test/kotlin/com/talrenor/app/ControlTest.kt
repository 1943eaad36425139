package com.talrenor.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** The remote's keys, touch on the player pane, Back, and dialling a number. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ControlTest {
    @get:Rule
    val rule = appRule()
    private val server = StandIn()

    @Before
    fun decoder() = aacDecoder()

    @After
    fun stop() = server.close()

    private fun start(): ActivityScenario<MainActivity> =
        launchApp { channelRepository.importFromUrl("${server.url}/lista.json") }.also { rule.waitForText("Noticias 24") }

    private fun screen() = rule.onAllNodes(isRoot())[0]

    private fun press(key: Key) = screen().performKeyInput { pressKey(key) }

    private fun tapPlayer() = screen().performTouchInput { click(Offset(width * 0.8f, height * 0.5f)) }

    private fun swipePlayer(pixels: Float) =
        screen().performTouchInput { swipe(Offset(width * 0.8f, height * 0.7f), Offset(width * 0.8f, height * 0.7f - pixels)) }

    private fun lastPlayed() = server.requests.lastOrNull { "index.m3u8 " in it }
        ?.substringAfter("/live/")?.substringBefore("/")

    private fun waitPlaying(channel: String) = rule.waitUntil(15_000) { rule.later(50); lastPlayed() == channel }

    private fun fullscreen() = rule.onAllNodesWithText("Configuracion").fetchSemanticsNodes().isEmpty()

    @Test
    fun keysAndSwipesChangeChannelAroundTheList() {
        start()
        rule.clickText("Noticias 24")
        waitPlaying("1")
        tapPlayer()
        rule.waitUntil(15_000) { fullscreen() }
        rule.later(100)
        press(Key.DirectionUp)
        waitPlaying("4")
        press(Key.DirectionDown)
        waitPlaying("1")
        press(Key.DirectionDown)
        waitPlaying("2")
        swipePlayer(120f)
        waitPlaying("3")
        swipePlayer(-120f)
        waitPlaying("2")
        swipePlayer(60f)
        rule.later(500)
        assertEquals("2", lastPlayed())
        press(Key.Enter)
        rule.waitUntil(15_000) { !fullscreen() }
    }

    @Test
    fun backLeavesFullscreenThenAsksBeforeClosing() {
        val scenario = start()
        tapPlayer()
        rule.waitUntil(15_000) { fullscreen() }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(15_000) { !fullscreen() }

        var finishing = true
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        assertFalse(finishing)
        assertEquals("Presiona atras de nuevo para salir", ShadowToast.getTextOfLatestToast())
        rule.waitForIdle()
        rule.later(2_100)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        assertFalse(finishing)
        assertEquals(2, ShadowToast.shownToastCount())
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        assertTrue(finishing)
    }

    @Test
    fun videoPausesOnStopAndPlaysOnStart() {
        val scenario = start()
        rule.clickText("Deportes HD")
        waitPlaying("2")
        scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(scenario.player().playWhenReady)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(scenario.player().playWhenReady)
    }

    @Test
    fun dialledNumberPlaysInFullscreen() {
        start()
        rule.later(100)
        press(Key.Three)
        rule.waitForText("3")
        waitPlaying("3")
        rule.waitUntil(15_000) { fullscreen() }
    }

    @Test
    fun aDialHoldsFourDigitsAndANumberWithoutChannelPlaysNothing() {
        start()
        rule.later(100)
        listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five).forEach(::press)
        rule.waitForText("1234")
        rule.later(2_500)
        assertTrue(rule.onAllNodesWithText("1234").fetchSemanticsNodes().isEmpty())
        assertEquals(null, lastPlayed())
        assertFalse(fullscreen())
    }
}
