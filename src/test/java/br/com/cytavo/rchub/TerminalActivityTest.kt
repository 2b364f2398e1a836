/*
 * Opens TerminalActivity on a terminal held by the fake hub, with the config pointed at it, and
 * checks both sides. On the app side it checks the title, the subtitle and the pixels drawn; on
 * the hub side, the bytes that reach stdin and the grid size received. novo registers t1 in the
 * hub before abrir, and esperar and passar move the main looper while the WebSocket replies arrive
 * on another thread.
 */
package br.com.cytavo.rchub

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import br.com.cytavo.rchub.Apoio.esperar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.HubFalso
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TerminalActivityTest {
    private val hub = Apoio.hub()

    @After
    fun parar() = hub.parar()

    private fun abrir(id: String): TerminalActivity {
        // The server and token go through the saved config; the intent carries only the terminal
        // id and a temporary title.
        Cfg.salvar(RuntimeEnvironment.getApplication(), hub.url, Apoio.TOKEN)
        val i = Intent(RuntimeEnvironment.getApplication(), TerminalActivity::class.java)
            .putExtra("id", id).putExtra("titulo", "provisório")
        return Robolectric.buildActivity(TerminalActivity::class.java, i).setup().get()
    }

    /**
     * Always registers the terminal as t1. A dead one gets exit code 1, which the subtitle is
     * expected to show.
     */
    private fun novo(vivo: Boolean = true) = HubFalso.Terminal("t1", JSONObject().put("kind", "cmd").put("titulo", "meu cmd"))
        .also { it.vivo = vivo; if (!vivo) it.exitCode = 1; hub.terminais[it.id] = it }

    private fun passar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Pixels desenhados na faixa da primeira linha da tela (o cursor fica em outra linha). */
    private fun tintaNaPrimeiraLinha(tela: TermScreenView): Int {
        val bmp = Bitmap.createBitmap(tela.width, tela.height, Bitmap.Config.ARGB_8888)
        tela.draw(Canvas(bmp))
        // Counts non-transparent pixels in the band from paddingTop down by one font size. The
        // fake hub puts the cursor on the last row, so once "ls\r" has moved it down, any ink here
        // comes from the text "ls".
        return (tela.paddingTop until tela.paddingTop + tela.fontPx.toInt()).sumOf { y ->
            (0 until tela.width).count { x -> bmp.getPixel(x, y) != 0 }
        }
    }

    @Test
    fun terminalAoVivoMostraEDigita() {
        val t = novo()
        val a = abrir("t1")
        val tela = a.findViewById<TermScreenView>(R.id.tela)
        esperar { a.supportActionBar!!.title == "meu cmd" && a.supportActionBar!!.subtitle == "conectado" }
        // Moving the clock 300 ms lets the grid fitted to the view reach the hub as a resize,
        // replacing its starting 80x24.
        passar(300)
        esperar { t.cols != 80 }
        val (cols, rows) = t.cols to t.rows

        // Text is sent through the same connection the soft keyboard would use.
        tela.onCreateInputConnection(EditorInfo()).commitText("ls", 1)
        a.findViewById<Button>(R.id.k_enter).performClick()
        esperar { t.stdin.toString() == "ls\r" }
        esperar { tintaNaPrimeiraLinha(tela) > 0 }

        val ctrl = a.findViewById<Button>(R.id.k_ctrl)
        ctrl.performClick()
        assertEquals(1f, ctrl.alpha)
        tela.onKeyDown(KeyEvent.KEYCODE_C, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C))
        assertEquals(0.6f, ctrl.alpha)
        tela.onKeyDown(KeyEvent.KEYCODE_DEL, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        for (k in listOf(R.id.k_esc, R.id.k_tab, R.id.k_up, R.id.k_down, R.id.k_right, R.id.k_left,
                R.id.k_cc, R.id.k_pgup, R.id.k_pgdn)) a.findViewById<Button>(k).performClick()
        // Expected bytes in order: ls and CR, Ctrl+C, DEL, then Esc, Tab, the four arrows, the
        // Ctrl+C key and Page Up and Page Down.
        esperar { t.stdin.toString() == "ls\r\u0003\u007f\u001b\t\u001b[A\u001b[B\u001b[C\u001b[D\u0003\u001b[5~\u001b[6~" }

        // A bigger font leaves fewer cells, so after 250 ms the hub receives both a smaller column
        // count and a smaller row count.
        a.findViewById<Button>(R.id.k_mais).performClick()
        passar(250)
        esperar { t.cols < cols && t.rows < rows }
    }

    @Test
    fun menuEncerrarMataOTerminal() {
        val t = novo()
        val a = abrir("t1")
        esperar { a.supportActionBar!!.subtitle == "conectado" }
        shadowOf(a).clickMenuItem(R.id.m_encerrar)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the menu's dialog kills the terminal in the hub and closes the activity.
        esperar { !t.vivo && a.isFinishing }
    }

    @Test
    fun terminalMortoMostraOCodigoEDesconhecidoAvisa() {
        novo(vivo = false)
        val a = abrir("t1")
        // A dead terminal shows its exit code in the subtitle.
        esperar { a.supportActionBar!!.subtitle == "encerrado (código 1)" }
        // For an unknown id the fake hub sends an error message and closes the socket, and that
        // text is expected in a toast.
        abrir("t9")
        esperar { ShadowToast.getTextOfLatestToast() == "terminal não existe" }
        assertTrue(a.findViewById<TermScreenView>(R.id.tela).width > 0)
    }
}
