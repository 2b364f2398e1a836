/*
 * Drives SetupActivity's test button against the fake hub and checks that the address and token in
 * Cfg change only when the connection succeeds.
 */
package br.com.cytavo.rchub

import android.widget.Button
import android.widget.EditText
import br.com.cytavo.rchub.Apoio.esperar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own hub, stopped by parar.
     */
    private val hub = Apoio.hub()
    /**
     * An http URL on a port that was free when checked, saved as the old server so a write can be
     * detected.
     */
    private val nada = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    @After
    fun parar() = hub.parar()

    private fun abrir(url: String, token: String): SetupActivity {
        // Seeds the config with nada and "velho" before the activity opens, so an unchanged config
        // shows that nothing was saved.
        Cfg.salvar(RuntimeEnvironment.getApplication(), nada, "velho")
        val a = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.ed_url).setText(url)
        a.findViewById<EditText>(R.id.ed_token).setText(token)
        a.findViewById<Button>(R.id.btn_testar).performClick()
        return a
    }

    @Test
    fun testarGravaEFecha() {
        val app = RuntimeEnvironment.getApplication()
        // A fresh app has no token, so FrotaActivity sends the user straight to SetupActivity.
        assertNull(Cfg.token(app))
        val inicio = Robolectric.buildActivity(FrotaActivity::class.java).setup().get()
        assertEquals(SetupActivity::class.java.name, shadowOf(inicio).nextStartedActivity.component!!.className)
        // The address is typed without a scheme and with a trailing slash; it is saved normalized,
        // equal to hub.url.
        val a = abrir(hub.url.removePrefix("http://") + "/", Apoio.TOKEN)
        esperar { a.isFinishing }
        assertEquals("Conectado a PC-TESTE", ShadowToast.getTextOfLatestToast())
        assertEquals(hub.url, Cfg.baseUrl(a))
        assertEquals(Apoio.TOKEN, Cfg.token(a))

        val frota = Apoio.abrirFrota(hub.url)
        // The server menu item of the fleet screen opens the setup screen again.
        shadowOf(frota).clickMenuItem(R.id.m_servidor)
        assertEquals(SetupActivity::class.java.name, shadowOf(frota).nextStartedActivity.component!!.className)
    }

    @Test
    fun falhaOuCampoEmBrancoNaoGravam() {
        // A wrong token gives the hub's 401 text in the failure toast and leaves both saved values
        // as they were.
        val a = abrir(hub.url, "errado")
        esperar { ShadowToast.getTextOfLatestToast() == "Falha ao conectar: token inválido" }
        assertFalse(a.isFinishing)
        assertEquals(nada, Cfg.baseUrl(a))
        assertEquals("velho", Cfg.token(a))

        ShadowToast.reset()
        // A blank token never reaches the hub: no toast, the button stays enabled and the activity
        // stays open. esperar { true } only runs the main looper once.
        val b = abrir(hub.url, "  ")
        esperar { true }
        assertTrue(b.findViewById<Button>(R.id.btn_testar).isEnabled)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(b.isFinishing)
    }
}
