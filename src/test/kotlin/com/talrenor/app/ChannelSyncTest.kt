package com.talrenor.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.net.InetSocketAddress

/** The rules of ChannelRepository.importFromUrl that the login, the auto-load and the refresh rest on. */
@RunWith(AndroidJUnit4::class)
class ChannelSyncTest {
    private var body = ""
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${http.address.port}/list.json"
    private val repository get() = app.channelRepository

    @After
    fun stop() = http.stop(0)

    private fun import(json: String) = runBlocking {
        body = json
        repository.importFromUrl(url)
    }

    private fun stored() = runBlocking { repository.channels.first() }

    private fun channel(id: Int, name: String) = """{"id": $id, "nombre": "$name", "url": "http://tv/$id.m3u8"}"""

    @Test
    fun syncsByServerId() {
        val first = import("""{"canales": [${channel(1, "A")}, ${channel(2, "B")}], "config_pin": "77"}""").getOrThrow()
        assertTrue(first.changed)
        assertEquals("77", first.configPin)
        val rowOfA = stored().first { it.name == "A" }.id

        val second = import("""[${channel(3, "C")}, ${channel(1, "A2")}]""").getOrThrow()
        assertTrue(second.changed)
        assertEquals(listOf("C", "A2"), stored().map { it.name })
        assertEquals(rowOfA, stored().first { it.name == "A2" }.id)

        assertFalse(import("""[${channel(3, "C")}, ${channel(1, "A2")}]""").getOrThrow().changed)
    }

    @Test
    fun aListWithoutIdsReplacesAll() {
        runBlocking { repository.addChannel("Local", "http://local/tv.m3u8") }
        val result = import("""[{"nombre": "X", "url": "http://tv/x"}, {"nombre": "Y", "url": "http://tv/y"}]""").getOrThrow()
        assertTrue(result.changed)
        assertEquals(listOf("X", "Y"), stored().map { it.name })
    }

    @Test
    fun channelsWithoutIdsInAListWithIdsAreKeptOnce() {
        val list = """[${channel(1, "A")}, {"nombre": "X", "url": "http://tv/x"}]"""
        assertTrue(import(list).getOrThrow().changed)
        assertFalse(import(list).getOrThrow().changed)
        assertEquals(listOf("A", "X"), stored().map { it.name })
    }

    @Test
    fun anEmptyOrInvalidListKeepsLocalChannels() {
        runBlocking { repository.addChannel("Local", "http://local/tv.m3u8") }
        assertEquals("La lista descargada no tiene canales validos", import("""[{"nombre": "", "url": "http://tv/1"}]""").exceptionOrNull()?.message)
        assertEquals("El JSON no tiene la clave \"canales\"", import("""{"lista": []}""").exceptionOrNull()?.message)
        assertEquals("Formato de JSON no reconocido", import("\"texto\"").exceptionOrNull()?.message)
        assertEquals(listOf("Local"), stored().map { it.name })
    }
}
