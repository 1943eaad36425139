package com.talrenor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here: MainActivity under Robolectric, its Android host, on a 1920x1080 TV
 * screen. With `port` and `data` it first starts the server stand-in of stubs/ on that port with
 * that data file, and with `user` and `pass` it logs in to it through Configuracion → Cambiar
 * fuente, as a user does. It then prints the texts that Home shows and saves a screenshot
 * (`shot`, default target/start.png). The README's start command runs it.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val rule = appRule()

    @Test
    fun start() {
        val port = System.getProperty("port")
        val data = System.getProperty("data")
        val server = if (port != null && data != null) StandIn(File(data), port.toInt()) else null
        val scenario = launchApp()
        rule.waitForText("Configuracion")
        val user = System.getProperty("user")
        if (server != null && user != null) {
            rule.clickText("Configuracion")
            rule.clickText("Cambiar fuente")
            rule.enterLogin(server.url, user, System.getProperty("pass").orEmpty())
            rule.waitForText("Acceso correcto", substring = true)
            rule.clickText("Atrás")
            rule.clickText("Volver")
            rule.waitForText("001", substring = true)
        }
        rule.waitForIdle()
        println("== Screen texts")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }.forEach { println(it) }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(System.getProperty("shot") ?: "target/start.png").absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Screenshot: $file")
        }
        server?.close()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
