/*
 * Covers the PIN dialog in front of settings, the two switches and the timeout surviving a restart
 * that keeps DataStore, and the bounds of the timeout stepper.
 */
package com.talrenor.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Settings behind the config PIN, its switches and the timeout, kept across starts. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule
    val rule = appRule()

    @Test
    fun thePinGuardsSettings() {
        launchApp { settingsDataStore.setConfigPin("4321") }
        rule.clickText("Configuracion")
        rule.waitForText("Configuración protegida")
        rule.clickText("Cancelar")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Configuración protegida").fetchSemanticsNodes().isEmpty() }

        rule.clickText("Configuracion")
        rule.typeInto("Clave", "1111")
        rule.clickText("Continuar")
        // A wrong PIN shows the error and then the prompt to type again.
        rule.waitForText("Clave incorrecta")
        rule.waitForText("Presiona OK para escribir")
        rule.typeInto("Clave", "4321")
        rule.clickText("Continuar")
        rule.waitForText("Reconexion automatica")
    }

    @Test
    fun switchesAndTimeoutAreKeptAcrossStarts() {
        val scenario = launchApp()
        rule.clickText("Configuracion")
        rule.waitForText("Tiempo de espera: 15s")
        // The first two toggles are auto reconnect and auto quality, which start on; one click
        // turns each off, as the stored settings checked below show.
        rule.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.onAllNodes(isToggleable())[1].performSemanticsAction(SemanticsActions.OnClick)
        rule.clickText("+")
        rule.waitForText("Tiempo de espera: 20s")
        // Relaunching with fresh = false keeps DataStore, as a real restart would.
        scenario.close()

        launchApp(fresh = false)
        rule.clickText("Configuracion")
        rule.waitForText("Tiempo de espera: 20s")
        rule.onAllNodes(isToggleable())[0].assertIsOff()
        rule.onAllNodes(isToggleable())[1].assertIsOff()
        val settings = runBlocking { app.settingsDataStore.settings.first() }
        assertFalse(settings.autoReconnect)
        assertFalse(settings.autoQuality)
        assertEquals(20, settings.timeoutSeconds)
    }

    @Test
    fun theTimeoutStaysWithin5And60() {
        launchApp()
        rule.clickText("Configuracion")
        // From the default 15 s, minus gives 10 and then 5, and a third press stays at 5.
        for (seconds in listOf(10, 5, 5)) {
            rule.clickText("-")
            rule.waitForIdle()
            rule.waitForText("Tiempo de espera: ${seconds}s")
        }
        // The list is 10, 15 … 60 and then 60 again: plus climbs in steps of 5, and the extra
        // press stays at 60.
        for (seconds in (10..60 step 5) + 60) {
            rule.clickText("+")
            rule.waitForIdle()
            rule.waitForText("Tiempo de espera: ${seconds}s")
        }
        // The clamped value is the one stored, not only the one shown.
        assertEquals(60, runBlocking { app.settingsDataStore.settings.first() }.timeoutSeconds)
    }
}
