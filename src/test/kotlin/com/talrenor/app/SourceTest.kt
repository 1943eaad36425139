/*
 * Drives the source screens from an emptied DataStore: server login and JSON auto-load, each with
 * its failure cases. It checks both the messages on screen and what ends up in settings and in the
 * channel repository.
 */
package com.talrenor.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Logging in to a server and loading a list from a JSON URL. */
@RunWith(AndroidJUnit4::class)
class SourceTest {
    @get:Rule
    val rule = appRule()
    private val server = StandIn()

    @After
    fun stop() = server.close()

    /**
     * Each test starts from an emptied DataStore with settings open.
     */
    private fun openSettings() {
        launchApp()
        rule.clickText("Configuracion")
    }

    @Test
    fun loginImportsTheServersChannels() {
        openSettings()
        rule.clickText("Cambiar fuente")
        rule.enterLogin(server.url, "demo", "demo123")
        rule.waitForText("Acceso correcto: 4 canales")
        val settings = runBlocking { app.settingsDataStore.settings.first() }
        // A successful login stores 1234 as the config PIN and turns auto-load on with the login's
        // catalog URL, user and password in its query.
        assertEquals("1234", settings.configPin)
        assertEquals("${server.url}/api/login/canales.json?user=demo&pass=demo123", settings.autoLoadUrl)
        assertTrue(settings.autoLoadEnabled)
        // Two steps back lead to Home, which must list the imported channels.
        rule.clickText("Atrás")
        rule.clickText("Volver")
        rule.waitForText("Noticias 24")
    }

    @Test
    fun loginRejectsAnEmptyFieldAndAWrongPassword() {
        openSettings()
        rule.clickText("Cambiar fuente")
        // Pressing Entrar with all fields empty gives the missing-field message.
        rule.clickText("Entrar")
        rule.waitForText("Completa servidor, usuario y contraseña")
        rule.enterLogin(server.url, "demo", "mala")
        // The HTTP error text is only part of the message, so it is matched as a substring.
        rule.waitForText("Server returned HTTP response code: 401", substring = true)
        // A rejected login imports nothing.
        assertTrue(runBlocking { app.channelRepository.channels.first() }.isEmpty())
        rule.enterLogin("127.0.0.1:${server.port}", "demo", "demo123")
        rule.waitUntil(15_000) {
            rule.later(50)
            runBlocking { app.settingsDataStore.settings.first() }.autoLoadUrl.startsWith("https://127.0.0.1:${server.port}/")
        }
    }

    @Test
    fun autoLoadImportsAJsonList() {
        openSettings()
        rule.clickText("Autocargar")
        rule.typeInto("URL del JSON de canales", "${server.url}/lista.json")
        rule.clickText("Actualizar lista ahora")
        rule.waitForText("Se cargaron 4 canales")
        assertEquals("${server.url}/lista.json", runBlocking { app.settingsDataStore.settings.first() }.autoLoadUrl)
    }

    @Test
    fun autoLoadAsksForAUrlAndKeepsChannelsOnABadList() {
        openSettings()
        runBlocking { app.channelRepository.addChannel("Local", "http://local/tv.m3u8") }
        // Replaces the catalog with one channel whose name is empty, which the app must reject as
        // invalid.
        server.edit { put("channels", JSONArray("""[{"id": 9, "nombre": ""}]""")) }
        rule.clickText("Autocargar")
        rule.clickText("Actualizar lista ahora")
        rule.waitForText("Ingresa una URL antes de actualizar")
        rule.typeInto("URL del JSON de canales", "${server.url}/lista.json")
        rule.clickText("Actualizar lista ahora")
        rule.waitForText("La lista descargada no tiene canales validos")
        // A rejected list leaves the existing channels as they were.
        assertEquals(listOf("Local"), runBlocking { app.channelRepository.channels.first() }.map { it.name })
    }
}
