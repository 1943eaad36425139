/*
 * Sets up what the app tests share. StandIn runs a Python server script on a free loopback port
 * and collects its output lines as requests. appRule and launchApp work as a pair: launchApp seeds
 * DataStore before MainActivity starts, and appRule closes every scenario that launchApp started.
 * aacDecoder lets ExoPlayer decode audio and player() finds the ExoPlayer in the view tree. The
 * ComposeTestRule extensions move both clocks while they wait for nodes, press them and type into
 * them by their text.
 */
package com.talrenor.app

import android.media.MediaFormat
import android.view.View
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talrenor.app.data.settings.dataStore
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The server stand-in of stubs/, run on loopback; by default on a copy of its shipped data file. */
class StandIn(
    private val file: File = File.createTempFile("iptv", ".json").also { File(stubs, "data.json").copyTo(it, true) },
    val port: Int = ServerSocket(0).use { it.localPort },
) : AutoCloseable {
    val url = "http://127.0.0.1:$port"
    // The reader thread fills this while tests read it, hence a thread-safe list; each output line
    // of the script, error output included, becomes one entry.
    val requests: MutableList<String> = CopyOnWriteArrayList()
    // The script gets the port and the data file path as arguments; merging stderr leaves one
    // stream to drain.
    private val process = ProcessBuilder("python3", File(stubs, "iptv_server.py").path, "$port", file.path)
        .redirectErrorStream(true).start()

    init {
        val out = process.inputStream.bufferedReader()
        // Blocks until the script prints its first line, so construction waits for it; that line
        // is not logged as a request.
        out.readLine()
        // A daemon thread, so it never keeps the JVM alive; it ends when the process's output
        // closes.
        Thread { out.lineSequence().forEach { requests += it } }.apply { isDaemon = true }.start()
    }

    /** Rewrites the data file; the stand-in reads it again on its next request. */
    fun edit(change: JSONObject.() -> Unit) = file.writeText(JSONObject(file.readText()).apply(change).toString())

    /** Stops or lets go on the stand-in's process, so that what the app shows while it waits lasts until a test has seen it. */
    fun hold(held: Boolean) {
        // Sends SIGSTOP or SIGCONT through the system kill command and waits for that command, so
        // the process is paused or resumed before this returns.
        ProcessBuilder("kill", if (held) "-STOP" else "-CONT", "${process.pid()}").start().waitFor()
    }

    override fun close() {
        process.destroyForcibly()
    }

    companion object {
        /**
         * Looked up relative to the working directory; if neither folder exists, first throws
         * NoSuchElementException.
         */
        val stubs = listOf(File("stubs"), File("../stubs")).first { it.isDirectory }
    }
}

/**
 * Shared by all tests: launchApp appends to it, and the rule's apply closes and clears it after
 * each test.
 */
private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/**
 * Effects resume on the test's main thread, as on a device, not on the thread that woke them; the
 * activities that a test started are closed after it, so that none plays on into the next.
 */
@OptIn(ExperimentalTestApi::class)
fun appRule(): ComposeTestRule {
    val rule = createEmptyComposeRule(StandardTestDispatcher())
    return object : ComposeTestRule by rule {
        override fun apply(base: Statement, description: Description) = rule.apply(object : Statement() {
            override fun evaluate() = try {
                base.evaluate()
            } finally {
                // In finally, so scenarios close even when the test fails.
                launched.onEach { it.close() }.clear()
            }
        }, description)
    }
}

val app: IPTVApplication get() = ApplicationProvider.getApplicationContext()

/**
 * Starts MainActivity after [seed] has stored what the test needs. DataStore outlives a test, so
 * a [fresh] start empties it first; a start that isn't fresh is the app started again.
 */
fun launchApp(fresh: Boolean = true, seed: suspend IPTVApplication.() -> Unit = {}): ActivityScenario<MainActivity> {
    runBlocking {
        // Clears before seeding, so the seed's writes survive.
        if (fresh) app.dataStore.edit { it.clear() }
        app.seed()
    }
    return ActivityScenario.launch(MainActivity::class.java).also { launched += it }
}

/** Robolectric's MediaCodec stand-in for the device's AAC decoder: it hands out silence. */
fun aacDecoder() {
    // 44.1 kHz stereo AAC; the codec is listed under this format and name so that codec lookup
    // finds it.
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 2)
    val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder").setCapabilities(capabilities).build())
    // Input and output buffers of 8192 bytes; each output gets 4096 zero bytes, which is silence
    // in 16-bit PCM.
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { _, out ->
        out.put(ByteArray(4096))
    })
}

/** The ExoPlayer that Home's PlayerView shows. */
fun ActivityScenario<MainActivity>.player(): ExoPlayer {
    var player: ExoPlayer? = null
    // Walks the whole view tree depth-first; if several PlayerViews exist, the last one visited
    // wins.
    fun find(view: View) {
        // The cast throws if the view has no player or a player of another type.
        if (view is PlayerView) player = view.player as ExoPlayer
        if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
    }
    onActivity { find(it.window.decorView) }
    return player!!
}

/** Lets [ms] pass on both clocks, the main looper's and Compose's, in steps that animations can follow. */
fun ComposeTestRule.later(ms: Long) {
    var left = ms
    while (left > 0) {
        // later(250), for example, runs steps of 100, 100 and 50 ms.
        val step = minOf(left, 100)
        mainClock.advanceTimeBy(step)
        ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
        left -= step
    }
}

/** Waits for [text] on the screen; on a timeout, prints what the screen shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
    try {
        waitUntil(15_000) {
            // Each poll lets 50 ms pass on the main looper, so waiting also moves the app's time
            // forward.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: Throwable) {
        // Prints the first root's semantics tree before rethrowing.
        println(onAllNodes(isRoot())[0].printToString())
        throw e
    }
}

/** Presses the control that shows [text] as the remote's OK does, wherever it sits on the screen. */
fun ComposeTestRule.clickText(text: String): SemanticsNodeInteraction {
    waitForText(text)
    // onNodeWithText needs exactly one match, so this fails when the text shows on more than one
    // node.
    return onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
}

/** Opens a TvEditableField by its label, replaces its text and closes it with Done. */
fun ComposeTestRule.typeInto(label: String, value: String) {
    clickText(label)
    // Waits for the field's editor to appear; onNode below then needs exactly one editable node on
    // screen.
    waitUntil(15_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasSetTextAction()).performTextReplacement(value)
    onNode(hasSetTextAction()).performImeAction()
}

/** On LoginScreen: fills server, user and password and presses Entrar. */
fun ComposeTestRule.enterLogin(server: String, user: String, pass: String) {
    typeInto("Servidor (ej. http://192.168.1.100:8080)", server)
    typeInto("Usuario", user)
    typeInto("Contraseña", pass)
    clickText("Entrar")
}
