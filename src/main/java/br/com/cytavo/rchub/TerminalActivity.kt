/*
 * Runs a live terminal for one session over a WebSocket. onCreate reads the id extra, wires the
 * key bar and calls conectar, whose listener posts every socket event to the main thread before
 * touching the UI. Incoming JSON messages drive the title, the screen view, toasts or the end of
 * the session, while typed text and grid sizes go out as stdin and resize messages through
 * enviarMsg. The fechado flag is the shared stop signal: once an exit message or onDestroy sets
 * it, the posted handlers do nothing and reconectar stops scheduling. Failures and closes retry
 * after a delay that grows with tentativa, and a successful open resets it.
 */
package br.com.cytavo.rchub

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Tela do terminal ao vivo de uma sessão: WebSocket aberto via [HubApi.wsTerminal],
 * tela renderizada por [TermScreenView], digitação pela própria tela mais uma
 * barra de teclas extras. Cada mudança da grade visível é enviada como resize;
 * a conexão é refeita sozinha quando cai.
 */
class TerminalActivity : AppCompatActivity(), TermScreenView.Listener {

    companion object {
        /**
         * Opens the screen with the session id and an optional title as extras; onCreate finishes
         * at once when the id is null or blank.
         */
        fun abrir(ctx: Context, id: String, titulo: String?) {
            ctx.startActivity(Intent(ctx, TerminalActivity::class.java)
                .putExtra("id", id).putExtra("titulo", titulo))
        }
    }

    private lateinit var api: HubApi
    private lateinit var tela: TermScreenView
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The socket of the latest attempt. Each conectar replaces it, and enviarMsg does nothing
     * while it is null.
     */
    private var ws: WebSocket? = null
    /**
     * Set only by an exit message or onDestroy and never cleared, so from then on reconnects and
     * late socket events are ignored.
     */
    private var fechado = false
    /**
     * Attempts since the last successful open; it scales the retry delay.
     */
    private var tentativa = 0
    private var termId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terminal)
        val id = intent.getStringExtra("id")
        // Without an id there is no session to attach to, so the screen closes before the API and
        // toolbar are set up.
        if (id.isNullOrBlank()) { finish(); return }
        termId = id
        api = HubApi(this)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_term))
        // The id serves as the title until a hello message brings the real one.
        supportActionBar?.title = intent.getStringExtra("titulo") ?: termId
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        tela = findViewById(R.id.tela)
        tela.listener = this
        ligarKeybar()
        conectar()
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    /* ───────── teclas extras (keybar) ───────── */

    private fun ligarBotao(idBtn: Int, acao: () -> Unit) {
        findViewById<Button>(idBtn).setOnClickListener { acao() }
    }

    private fun ligarKeybar() {
        // Buttons send raw ANSI terminal input: ESC, tab, the cursor-key escapes, CR for Enter and
        // ETX for Ctrl+C.
        ligarBotao(R.id.k_esc) { tela.enviar("\u001b") }
        ligarBotao(R.id.k_tab) { tela.enviar("\t") }
        val kctrl = findViewById<Button>(R.id.k_ctrl)
        kctrl.alpha = 0.6f
        // Ctrl is a toggle kept on the view. Alpha 0.6 means disarmed, and aoCtrlConsumido dims
        // the button again once the view has used the armed state.
        kctrl.setOnClickListener {
            tela.ctrlArmado = !tela.ctrlArmado
            kctrl.alpha = if (tela.ctrlArmado) 1f else 0.6f
        }
        tela.aoCtrlConsumido = { kctrl.alpha = 0.6f }
        ligarBotao(R.id.k_up) { tela.enviar("\u001b[A") }
        ligarBotao(R.id.k_down) { tela.enviar("\u001b[B") }
        ligarBotao(R.id.k_right) { tela.enviar("\u001b[C") }
        ligarBotao(R.id.k_left) { tela.enviar("\u001b[D") }
        ligarBotao(R.id.k_enter) { tela.enviar("\r") }
        ligarBotao(R.id.k_cc) { tela.enviar("\u0003") }          // Ctrl+C
        ligarBotao(R.id.k_pgup) { tela.enviar("\u001b[5~") }
        ligarBotao(R.id.k_pgdn) { tela.enviar("\u001b[6~") }
        ligarBotao(R.id.k_colar) {
            val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val txt = cb.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()
            // Newlines become carriage returns, like the Enter key. CRLF is replaced first, so a
            // Windows line end gives one CR, not two.
            if (!txt.isNullOrEmpty()) tela.enviar(txt.replace("\r\n", "\r").replace("\n", "\r"))
        }
        ligarBotao(R.id.k_menos) { tela.fontPx -= 2f }
        ligarBotao(R.id.k_mais) { tela.fontPx += 2f }
    }

    /* ───────── conexão ───────── */

    private fun status(s: String) { supportActionBar?.subtitle = s }

    private fun conectar() {
        if (fechado) return
        status(getString(R.string.term_conectando))
        ws = api.wsTerminal(termId, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                HubApi.main.post {
                    // An event can arrive after the screen was closed, so each posted handler
                    // checks fechado again.
                    if (fechado) return@post
                    tentativa = 0
                    status(getString(R.string.term_conectado))
                    // The first resize goes out 300 ms after opening, so the server learns the
                    // grid even if the view never changes size. Any pending debounced resize is
                    // merged into it.
                    handler.removeCallbacks(enviarResize)
                    handler.postDelayed(enviarResize, 300) // 1º resize com a grade atual
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not JSON are dropped on the socket thread and never reach the
                // UI.
                val m = try { JSONObject(text) } catch (e: Exception) { return }
                HubApi.main.post {
                    if (fechado) return@post
                    when (m.optString("type")) {
                        "hello" -> supportActionBar?.title =
                            m.optString("titulo").ifBlank { termId }
                        "screen" -> tela.aplicarScreen(m)
                        "erro" -> Toast.makeText(
                            this@TerminalActivity, m.optString("mensagem"), Toast.LENGTH_SHORT
                        ).show()
                        "exit" -> { fechado = true; status(getString(R.string.term_encerrado, m.optInt("code"))) }
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                HubApi.main.post { reconectar() }
            }

            // Both close and failure lead to reconectar. The close sent by onDestroy, and the one
            // that follows an exit message, do not reconnect, because fechado is already true.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                HubApi.main.post { reconectar() }
            }
        })
    }

    private fun reconectar() {
        if (fechado || isFinishing) return
        status(getString(R.string.term_reconectando))
        // The delay grows by 800 ms per attempt and is capped at 5000 ms: attempt 1 waits 800 ms,
        // attempt 3 waits 2400 ms, and attempt 7 or later waits 5000 ms.
        tentativa++
        handler.postDelayed({ conectar() }, minOf(5000L, 800L * tentativa))
    }

    private fun enviarMsg(o: JSONObject) {
        ws?.send(o.toString())
    }

    /* ───────── callbacks da tela ───────── */

    override fun aoDigitar(data: String) {
        enviarMsg(JSONObject().put("type", "stdin").put("data", data))
    }

    /**
     * Sends the last reported grid. Nothing is sent until aoMudarGrade has reported a positive
     * column count.
     */
    private val enviarResize = Runnable {
        if (colsPend > 0) {
            enviarMsg(JSONObject().put("type", "resize")
                .put("cols", colsPend).put("rows", rowsPend))
        }
    }
    private var colsPend = 0
    private var rowsPend = 0

    override fun aoMudarGrade(cols: Int, rows: Int) {
        colsPend = cols; rowsPend = rows
        // Each change cancels the pending send and restarts a 250 ms wait, so a burst of changes
        // yields one resize with the final size.
        handler.removeCallbacks(enviarResize) // debounce
        handler.postDelayed(enviarResize, 250)
    }

    /* ───────── menu ───────── */

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_terminal, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // Asks the server to send the screen again.
        R.id.m_redesenhar -> { enviarMsg(JSONObject().put("type", "refresh")); true }
        R.id.m_encerrar -> {
            AlertDialog.Builder(this)
                .setTitle(R.string.term_encerrar)
                .setMessage(getString(R.string.term_encerrar_confirma,
                    supportActionBar?.title ?: termId))
                .setPositiveButton(R.string.ok) { _, _ ->
                    api.matarTerminal(termId) { _, _ -> finish() }
                }
                .setNegativeButton(R.string.cancelar, null).show()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // fechado is set first, so the close below and any callbacks still queued do not schedule
        // a reconnect. Clearing the handler also drops a pending retry or resize.
        fechado = true
        handler.removeCallbacksAndMessages(null)
        // Code 1000 is a normal closure. Any exception from close is ignored because the activity
        // is being destroyed.
        try { ws?.close(1000, null) } catch (e: Exception) {}
        super.onDestroy()
    }
}
