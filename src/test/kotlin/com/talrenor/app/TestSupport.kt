package com.talrenor.app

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
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.TimeUnit

/** The server stand-in of stubs/, run on loopback; by default on a copy of its shipped data file. */
class StandIn(
    private val file: File = File.createTempFile("iptv", ".json").also { File(stubs, "data.json").copyTo(it, true) },
    val port: Int = ServerSocket(0).use { it.localPort },
) : AutoCloseable {
    val url = "http://127.0.0.1:$port"
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val process = ProcessBuilder("python3", File(stubs, "iptv_server.py").path, "$port", file.path)
        .redirectErrorStream(true).start()

    init {
        val out = process.inputStream.bufferedReader()
        out.readLine()
        Thread { out.lineSequence().forEach { requests += it } }.apply { isDaemon = true }.start()
    }

    /** Rewrites the data file; the stand-in reads it again on its next request. */
    fun edit(change: JSONObject.() -> Unit) = file.writeText(JSONObject(file.readText()).apply(change).toString())

    override fun close() = process.destroy()

    companion object {
        val stubs = listOf(File("stubs"), File("../stubs")).first { it.isDirectory }
    }
}

/** Effects resume on the test's main thread, as on a device, not on the thread that woke them. */
@OptIn(ExperimentalTestApi::class)
fun appRule() = createEmptyComposeRule(StandardTestDispatcher())

val app: IPTVApplication get() = ApplicationProvider.getApplicationContext()

/** Starts MainActivity after [seed] has stored what the test needs; DataStore outlives a test, so it is emptied first. */
fun launchApp(seed: suspend IPTVApplication.() -> Unit = {}): ActivityScenario<MainActivity> {
    runBlocking {
        app.dataStore.edit { it.clear() }
        app.seed()
    }
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    try {
        waitUntil(timeoutMs) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: Throwable) {
        onAllNodes(isRoot()).fetchSemanticsNodes().forEach { println(it.config) }
        println(onAllNodes(isRoot())[0].printToString())
        throw e
    }
}

/** Presses the control that shows [text] as the remote's OK does, wherever it sits on the screen. */
fun ComposeTestRule.clickText(text: String): SemanticsNodeInteraction {
    waitForText(text)
    return onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
}

/** Opens a TvEditableField by its label, replaces its text and closes it with Done. */
fun ComposeTestRule.typeInto(label: String, value: String) {
    clickText(label)
    waitUntil { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasSetTextAction()).performTextReplacement(value)
    onNode(hasSetTextAction()).performImeAction()
}
