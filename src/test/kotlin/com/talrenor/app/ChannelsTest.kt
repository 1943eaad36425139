package com.talrenor.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Managing the stored channels, adding and editing one. */
@RunWith(AndroidJUnit4::class)
class ChannelsTest {
    @get:Rule
    val rule = appRule()

    private fun names() = runBlocking { app.channelRepository.channels.first() }.map { it.name }

    private fun pressEliminarOfRow(row: Int) =
        rule.onAllNodesWithText("Eliminar")[row].performSemanticsAction(SemanticsActions.OnClick)

    private fun waitGone(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun deleteAsksFirst() {
        val scenario = launchApp {
            channelRepository.addChannel("Uno", "http://tv/1.m3u8")
            channelRepository.addChannel("Dos", "http://tv/2.m3u8")
        }
        rule.clickText("Configuracion")
        rule.clickText("Gestionar canales")
        rule.waitForText("http://tv/2.m3u8")

        pressEliminarOfRow(1)
        rule.waitForText("Eliminar canal")
        rule.clickText("Cancelar")
        waitGone("Eliminar canal")

        pressEliminarOfRow(1)
        rule.waitForText("Eliminar canal")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitGone("Eliminar canal")
        rule.waitForText("Lista de canales")
        assertEquals(listOf("Uno", "Dos"), names())

        pressEliminarOfRow(1)
        rule.onAllNodesWithText("Eliminar").onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitGone("Dos")
        pressEliminarOfRow(0)
        rule.onAllNodesWithText("Eliminar").onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("Todavia no hay canales agregados.")
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun editOpensTheFormOfThatChannel() {
        launchApp {
            channelRepository.addChannel("Uno", "http://tv/1.m3u8")
            channelRepository.addChannel("Dos", "http://tv/2.m3u8")
        }
        rule.clickText("Configuracion")
        rule.clickText("Gestionar canales")
        rule.waitForText("Dos")
        rule.onAllNodesWithText("Editar")[1].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("Editar canal")
        rule.waitForText("http://tv/2.m3u8")
        rule.typeInto("Nombre del canal", "Dos HD")
        rule.clickText("Actualizar")
        rule.waitForText("Lista de canales")
        rule.waitForText("Dos HD")
        assertEquals(listOf("Uno", "Dos HD"), names())
    }

    @Test
    fun addAChannelAndSeeItOnHome() {
        launchApp()
        rule.clickText("Configuracion")
        rule.clickText("Agregar canal")
        rule.typeInto("Nombre del canal", "Mi canal")
        rule.typeInto("URL (.m3u8)", "http://tv/mio.m3u8")
        rule.clickText("Guardar")
        rule.clickText("Volver")
        rule.waitForText("Mi canal")
        assertEquals(listOf("Mi canal"), names())
    }

    @Test
    fun theFormRejectsBadInputAndCancelSavesNothing() {
        launchApp()
        rule.clickText("Configuracion")
        rule.clickText("Agregar canal")
        rule.clickText("Guardar")
        rule.waitForText("Nombre y URL son obligatorios")
        rule.typeInto("Nombre del canal", "Mi canal")
        rule.typeInto("URL (.m3u8)", "ftp://tv/mio.m3u8")
        rule.clickText("Guardar")
        rule.waitForText("La URL debe iniciar con http:// o https://")
        rule.clickText("Cancelar")
        rule.waitForText("Gestionar canales")
        assertEquals(emptyList<String>(), names())
    }
}
