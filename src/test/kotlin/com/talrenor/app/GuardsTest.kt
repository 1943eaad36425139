package com.talrenor.app

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talrenor.app.data.repository.AccountRepository
import com.talrenor.app.data.repository.AccountStatus
import com.talrenor.app.data.repository.UpdateRepository
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** On Home, logged in: the message ticker, the account guard and the app update. */
@RunWith(AndroidJUnit4::class)
class GuardsTest {
    @get:Rule
    val rule = appRule()
    private val server = StandIn()

    @Before
    fun decoder() = aacDecoder()

    @After
    fun stop() = server.close()

    private fun user(change: org.json.JSONObject.() -> Unit) = server.edit { getJSONArray("users").getJSONObject(0).change() }

    private fun version(code: Int, mandatory: Boolean, apkBytes: Int) = server.edit {
        getJSONObject("version").put("versionCode", code).put("versionName", "3.5").put("notas", "Mejoras")
            .put("obligatoria", mandatory).put("apk_bytes", apkBytes)
    }

    private fun loggedIn() = launchApp { settingsDataStore.setLogin(server.url, "demo", "demo123") }

    private fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    @Test
    fun theTickerScrollsEachQueuedMessageItsTimes() {
        user { put("mensajes", JSONArray("""[{"texto": "Primero", "repeticiones": 2}, {"texto": "Segundo", "repeticiones": 1}]""")) }
        rule.mainClock.autoAdvance = false
        loggedIn()
        rule.waitUntil(15_000) { rule.later(16); !gone("Primero") }
        assertFalse(gone("AVISO"))
        rule.later(9_000)
        assertFalse(gone("Primero"))
        rule.later(2_500)
        assertTrue(gone("AVISO"))
        rule.waitUntil(15_000) { rule.later(16); !gone("Segundo") }
        rule.later(7_000)
        assertTrue(gone("Segundo"))
        rule.later(30_000)
        assertTrue(gone("AVISO"))
    }

    @Test
    fun aSuspendedAccountIsBlockedEvenWhileTheServerIsDown() {
        val scenario = loggedIn()
        rule.clickText("Noticias 24")
        rule.waitUntil(15_000) { rule.later(50); scenario.player().isLoading || scenario.player().playWhenReady }
        user { put("estado", "suspendido") }
        rule.later(15_000)
        rule.waitForText("USUARIO SUSPENDIDO")
        rule.waitForText("Tu servicio está suspendido. Contacta a tu proveedor para reactivarlo.")
        assertFalse(scenario.player().playWhenReady)

        rule.clickText("Cambiar usuario / contraseña")
        rule.waitForText("Configuración protegida")
        rule.clickText("Cancelar")

        server.close()
        rule.later(15_000)
        rule.waitForIdle()
        assertFalse(gone("USUARIO SUSPENDIDO"))
    }

    @Test
    fun eachAccountStateShowsItsOverlayUntilActiveAgain() {
        loggedIn()
        rule.waitForText("Noticias 24")
        for ((estado, title) in listOf("vencido" to "SUSCRIPCIÓN VENCIDA", "eliminado" to "USUARIO NO VÁLIDO")) {
            user { put("estado", estado) }
            rule.later(15_000)
            rule.waitForText(title)
        }
        user { put("estado", "activo") }
        rule.later(15_000)
        rule.waitUntil(15_000) { rule.later(50); gone("USUARIO NO VÁLIDO") }
    }

    @Test
    fun accountAnswersMapToStates() = runBlocking {
        val repository = AccountRepository()
        assertEquals(AccountStatus.ACTIVE, repository.check(server.url, "demo", "demo123"))
        assertEquals(AccountStatus.DELETED, repository.check(server.url, "demo", "mala"))
        user { put("estado", "raro") }
        assertEquals(AccountStatus.UNKNOWN, repository.check(server.url, "demo", "demo123"))
        server.close()
        assertEquals(AccountStatus.UNKNOWN, repository.check(server.url, "demo", "demo123"))
    }

    @Test
    fun anOptionalUpdateCanWait() {
        version(code = 25, mandatory = false, apkBytes = 300_000)
        loggedIn()
        rule.waitForText("Actualización disponible")
        rule.waitForText("Versión 3.5\n\nMejoras")
        rule.clickText("Más tarde")
        rule.waitUntil(15_000) { gone("Actualización disponible") }
    }

    @Test
    fun aMandatoryUpdateDownloadsAndGoesToTheInstaller() {
        version(code = 26, mandatory = true, apkBytes = 300_000)
        loggedIn()
        rule.waitForText("Esta actualización es obligatoria.")
        assertTrue(gone("Más tarde"))
        rule.clickText("Actualizar")
        var intent: Intent? = null
        rule.waitUntil(15_000) { rule.later(50); intent = shadowOf(app).nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        assertEquals("content://com.talrenor.app.fileprovider/updates/update.apk", intent!!.data.toString())
        assertTrue(intent!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(300_000L, java.io.File(app.cacheDir, "update.apk").length())
    }

    @Test
    fun aFailedDownloadSaysSo() {
        version(code = 25, mandatory = false, apkBytes = 0)
        loggedIn()
        rule.clickText("Actualizar")
        rule.waitForText("No se pudo descargar. Revisa tu conexión.")
    }

    @Test
    fun onlyANewerVersionIsOffered() = runBlocking {
        val repository = UpdateRepository()
        version(code = 24, mandatory = false, apkBytes = 0)
        assertNull(repository.buscar(server.url, 24))
        version(code = 23, mandatory = false, apkBytes = 0)
        assertNull(repository.buscar(server.url, 24))
        version(code = 25, mandatory = true, apkBytes = 0)
        assertEquals(true, repository.buscar(server.url, 24)?.obligatoria)
        server.close()
        assertNull(repository.buscar(server.url, 24))
    }
}
