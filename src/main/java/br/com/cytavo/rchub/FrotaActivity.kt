/*
 * Shows one scrolling list of hub terminals, ACC windows, Transcript sessions and CodexSession
 * entries, all built from the last Overview fetched through HubApi, and lets the user open,
 * resume, copy or end them. carregar fetches the Overview and stores it in the overview field, and
 * FrotaAdapter.montar flattens it into header, notice and row items filtered by the somenteAtivas
 * switch. The dialogs and click handlers read that same stored snapshot, so until a first fetch
 * succeeds they do nothing or show an error toast. A main-thread tick repeats the fetch every 6 s
 * while the activity is resumed. Every new terminal goes through criarEAbrir, which opens it and
 * quietly refreshes the list shortly after.
 */
package br.com.cytavo.rchub

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONObject

/**
 * Frota: a lista unificada — terminais do hub + janelas ACC + sessões
 * Claude e Codex. Tudo num RecyclerView com 3 tipos de linha (cabeçalho de
 * seção / linha / aviso vazio). O toggle "somente ativas" filtra as
 * seções; auto-refresh de 6s com pausa automática (onPause).
 */
class FrotaActivity : AppCompatActivity() {

    /**
     * Created in onCreate right after setContentView; every network call in this class goes
     * through it.
     */
    private lateinit var api: HubApi
    /**
     * Built as a field so the switch listener and carregar can reach it before and after it is
     * attached to the RecyclerView in onCreate.
     */
    private val adapter = FrotaAdapter()
    /**
     * Last overview that loaded successfully. It stays null until the first success, and a failed
     * fetch leaves the previous snapshot in place.
     */
    private var overview: Overview? = null
    private lateinit var swipe: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bootstrap via extras do intent: server+token persistem como config normal, se confirmados.
        val exServer = intent.getStringExtra("server")
        val exToken = intent.getStringExtra("token")
        // The confirmation appears only when both extras are non-blank; a launch with just one of
        // them is treated as a normal start.
        if (!exServer.isNullOrBlank() && !exToken.isNullOrBlank()) {
            // Any app can start this activity, so the extras are saved only once the user confirms
            // the server. A launch carrying both extras skips the setup screen below.
            AlertDialog.Builder(this)
                .setTitle(R.string.setup_titulo)
                .setMessage(Cfg.normalizar(exServer))
                .setPositiveButton(R.string.ok) { _, _ ->
                    Cfg.salvar(this, exServer, exToken)
                    // onResume skips loading and scheduling while Cfg.configurado is false, so
                    // after saving here the list is loaded and the tick started explicitly.
                    carregar()
                    // Removing first keeps a single tick if onResume had already scheduled one for
                    // an older config.
                    handler.removeCallbacks(tick)
                    handler.postDelayed(tick, 6000)
                }
                .setNegativeButton(R.string.cancelar, null)
                .show()
        }

        setContentView(R.layout.activity_frota)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_frota))
        api = HubApi(this)

        swipe = findViewById(R.id.swipe)
        val lista = findViewById<RecyclerView>(R.id.lista)
        lista.layoutManager = LinearLayoutManager(this)
        lista.adapter = adapter
        val filtroAtivas = findViewById<SwitchCompat>(R.id.filtro_ativas)
        // The switch state lives in its own preferences file and defaults to true, so a first
        // launch shows only active entries.
        val prefsUi = getSharedPreferences("rchub_ui", Context.MODE_PRIVATE)
        somenteAtivas = prefsUi.getBoolean(KEY_SOMENTE_ATIVAS, true)
        filtroAtivas.isChecked = somenteAtivas
        // A toggle rebuilds the list from the cached overview with no network call; before the
        // first successful load nothing is redrawn until carregar returns.
        filtroAtivas.setOnCheckedChangeListener { _, marcado ->
            somenteAtivas = marcado
            prefsUi.edit().putBoolean(KEY_SOMENTE_ATIVAS, marcado).apply()
            overview?.let { adapter.montar(it) }
        }

        // Pull-to-refresh does a non-silent load, so a failure shows a toast.
        swipe.setOnRefreshListener { carregar() }
        // The new-session dialog needs a loaded overview to fill its spinners.
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { dialogNovaSessao() }

        // Sem config salva → vai pro setup.
        if (!Cfg.configurado(this) && (exServer.isNullOrBlank() || exToken.isNullOrBlank())) {
            // This activity stays in the back stack, so returning from setup lands here again and
            // onResume loads once config exists.
            startActivity(Intent(this, SetupActivity::class.java))
        }
    }

    /**
     * Overwritten from preferences in onCreate; montar reads it on every rebuild.
     */
    private var somenteAtivas = true

    /**
     * Bound to the main looper, so the tick and the delayed refresh in criarEAbrir run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // Silent, so a failing poll never toasts and never turns on the refresh indicator.
            carregar(silencioso = true)
            // The tick reschedules itself forever. Only removeCallbacks stops it, in onPause, and
            // before a restart in onResume or the server dialog's OK.
            handler.postDelayed(this, 6000)
        }
    }

    override fun onResume() {
        super.onResume()
        // Without config there is nothing to poll, so the tick is not scheduled at all.
        if (Cfg.configurado(this)) {
            carregar()
            handler.removeCallbacks(tick)     // dedupe: 1 runnable só
            handler.postDelayed(tick, 6000)
        }
    }

    override fun onPause() {
        // Only the tick is removed; the one-off 800 ms refresh posted by criarEAbrir is a separate
        // runnable and can still run.
        handler.removeCallbacks(tick)
        super.onPause()
    }

    private fun carregar(silencioso: Boolean = false) {
        // Returns before touching the refresh indicator when there is no config.
        if (!Cfg.configurado(this)) return
        // Silent loads leave the indicator alone, but the callback clears it in both cases, which
        // also ends a pull-to-refresh overlapped by a silent tick.
        if (!silencioso) swipe.isRefreshing = true
        api.overview { o, erro ->
            swipe.isRefreshing = false
            // A null overview means the fetch failed; erro fills the toast, with "?" when it is
            // null, and the list keeps showing the old snapshot.
            if (o == null) {
                // silencioso nunca estoura toast
                if (!silencioso) {
                    Toast.makeText(this, getString(R.string.frota_erro, erro ?: "?"), Toast.LENGTH_LONG).show()
                }
                return@overview
            }
            overview = o
            // The whole list is rebuilt from the new snapshot on each successful load.
            adapter.montar(o)
        }
    }

    private fun criarEAbrir(body: JSONObject, tituloProvisorio: String) {
        // A null id means creation failed, and the toast shows erro or "falhou". On success the
        // terminal screen opens with the provisional title.
        api.criarTerminal(body) { id, erro ->
            if (id == null) {
                Toast.makeText(this, erro ?: "falhou", Toast.LENGTH_LONG).show()
            } else {
                TerminalActivity.abrir(this, id, tituloProvisorio)
                // The quiet reload 800 ms later refreshes the list, so the new terminal is listed
                // when the user comes back.
                handler.postDelayed({ carregar(silencioso = true) }, 800)
            }
        }
    }

    /** Spinner com layouts próprios de fechado/dropdown; desabilitado se a lista vier vazia. */
    private fun configurarSpinner(spinner: Spinner, itens: List<String>) {
        // This local adapter shadows the list's adapter field only inside this method.
        val adapter = ArrayAdapter(this, R.layout.spinner_selected, itens)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown)
        spinner.adapter = adapter
        spinner.isEnabled = itens.isNotEmpty()
        // Each refill resets the choice to the first entry, so changing the session type in the
        // dialog discards the previous account pick.
        if (itens.isNotEmpty()) spinner.setSelection(0)
    }

    /** Dialog "frota: nova sessão". */
    private fun dialogNovaSessao() {
        // The spinners are filled from o.spawn, so without a loaded overview the dialog is never
        // built.
        val o = overview ?: run {
            Toast.makeText(this, getString(R.string.frota_erro, "sem overview"), Toast.LENGTH_SHORT).show(); return
        }
        val v = LayoutInflater.from(this).inflate(R.layout.dialog_nova_sessao, null)
        val rAcc = v.findViewById<RadioButton>(R.id.r_acc)
        val rAuto = v.findViewById<RadioButton>(R.id.r_acc_auto)
        val rPerfil = v.findViewById<RadioButton>(R.id.r_perfil)
        val rCodex = v.findViewById<RadioButton>(R.id.r_codex)
        val rPs = v.findViewById<RadioButton>(R.id.r_powershell)
        val rCmd = v.findViewById<RadioButton>(R.id.r_cmd)
        val rCustom = v.findViewById<RadioButton>(R.id.r_custom)
        val grupoTipo = v.findViewById<RadioGroup>(R.id.grupo_tipo)
        val rotConta = v.findViewById<TextView>(R.id.rotulo_conta)
        val spConta = v.findViewById<Spinner>(R.id.sp_conta)
        val rotModelo = v.findViewById<TextView>(R.id.rotulo_modelo)
        val spModelo = v.findViewById<Spinner>(R.id.sp_modelo)
        val edCwd = v.findViewById<EditText>(R.id.ed_cwd)
        val edCmd = v.findViewById<EditText>(R.id.ed_cmd)

        // Position 0 is the default-model label and position n maps to o.spawn.modelos[n - 1];
        // with models [a, b], position 2 sends b and position 0 sends no model.
        configurarSpinner(spModelo, listOf(getString(R.string.nova_modelo_padrao)) + o.spawn.modelos)

        val contaAutomatica = getString(R.string.nova_conta_automatica)
        // Every radio change re-runs atualizarCampos, which refills the account spinner. The
        // direct call below sets the initial state from whichever button the layout checks.
        grupoTipo.setOnCheckedChangeListener { _, _ ->
            atualizarCampos(rAcc, rAuto, rPerfil, rotConta, spConta, rotModelo, spModelo, edCwd,
                rCodex, rPs, rCmd, rCustom, edCmd, o, contaAutomatica)
        }
        atualizarCampos(rAcc, rAuto, rPerfil, rotConta, spConta, rotModelo, spModelo, edCwd,
            rCodex, rPs, rCmd, rCustom, edCmd, o, contaAutomatica)

        AlertDialog.Builder(this)
            .setTitle(R.string.frota_nova_sessao)
            .setView(v)
            .setPositiveButton(R.string.nova_abrir) { _, _ ->
                val body = JSONObject()
                var titulo = ""
                val cwd = edCwd.text.toString().trim()
                // cwd is sent only while its field is visible, which is for the four kinds without
                // an account spinner. Text typed there before switching to an account kind is
                // dropped.
                if (cwd.isNotBlank() && edCwd.isVisible) body.put("cwd", cwd)
                if (rAcc.isChecked) {
                    // With no accounts the spinner is empty and selectedItem is null, so a toast
                    // appears and no request is sent, though the dialog still closes.
                    val conta = spConta.selectedItem as? String ?: run {
                        Toast.makeText(this, R.string.nova_sem_contas, Toast.LENGTH_LONG).show(); return@setPositiveButton
                    }
                    body.put("kind", "acc").put("account", conta)
                    val posModelo = spModelo.selectedItemPosition
                    if (posModelo > 0) body.put("model", o.spawn.modelos[posModelo - 1])
                    titulo = "acc $conta"
                } else if (rAuto.isChecked) {
                    body.put("kind", "acc-auto")
                    val conta = spConta.selectedItem as? String
                    // The automatic entry is a label, not an account, so choosing it leaves
                    // "account" out of the body.
                    if (conta != null && conta != contaAutomatica) body.put("account", conta)
                    val posModelo = spModelo.selectedItemPosition
                    if (posModelo > 0) body.put("model", o.spawn.modelos[posModelo - 1])
                    // For example, picking account x gives "acc auto · x", and the automatic entry
                    // gives just "acc auto".
                    titulo = if (conta != null && conta != contaAutomatica) "acc auto · $conta" else "acc auto"
                } else if (rPerfil.isChecked) {
                    val perfil = spConta.selectedItem as? String ?: run {
                        Toast.makeText(this, R.string.nova_sem_perfis, Toast.LENGTH_LONG).show(); return@setPositiveButton
                    }
                    body.put("kind", "claude-perfil").put("perfil", perfil)
                    titulo = "claude $perfil"
                } else if (rCodex.isChecked) {
                    body.put("kind", "codex"); titulo = "codex"
                } else if (rPs.isChecked) {
                    body.put("kind", "powershell"); titulo = "PowerShell"
                } else if (rCmd.isChecked) {
                    body.put("kind", "cmd"); titulo = "cmd"
                } else if (rCustom.isChecked) {
                    val cmd = edCmd.text.toString().trim()
                    // A blank command line closes the dialog without creating anything.
                    if (cmd.isBlank()) return@setPositiveButton
                    // The provisional title is the first 30 characters of the command line.
                    body.put("kind", "custom").put("cmdline", cmd); titulo = cmd.take(30)
                }
                // titulo is used only as the provisional title on the terminal screen; this body
                // carries no "titulo" field.
                criarEAbrir(body, titulo)
            }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    private fun atualizarCampos(
        rAcc: RadioButton, rAuto: RadioButton, rPerfil: RadioButton,
        rotConta: TextView, spConta: Spinner, rotModelo: TextView, spModelo: Spinner, edCwd: EditText,
        rCodex: RadioButton, rPs: RadioButton, rCmd: RadioButton, rCustom: RadioButton, edCmd: EditText,
        o: Overview, contaAutomatica: String,
    ) {
        // Account spinner for the three account kinds, model spinner only for acc and acc-auto,
        // cwd field for the other four kinds, and command field only for custom.
        rotConta.isVisible = rAcc.isChecked || rAuto.isChecked || rPerfil.isChecked
        spConta.isVisible = rotConta.isVisible
        rotModelo.isVisible = rAcc.isChecked || rAuto.isChecked
        spModelo.isVisible = rotModelo.isVisible
        edCwd.isVisible = rCodex.isChecked || rPs.isChecked || rCmd.isChecked || rCustom.isChecked
        edCmd.isVisible = rCustom.isChecked
        // The shared spinner is refilled per kind: plain accounts, the automatic entry followed by
        // the accounts, or profiles. Other kinds leave its last content in place, hidden.
        if (rAcc.isChecked) configurarSpinner(spConta, o.spawn.contasAcc)
        else if (rAuto.isChecked) configurarSpinner(spConta, listOf(contaAutomatica) + o.spawn.contasAcc)
        else if (rPerfil.isChecked) configurarSpinner(spConta, o.spawn.perfis)
    }

    /** Dialog compartilhado retomar/cópia: escolhe a conta ACC. */
    private fun dialogClaude(sid: String, contaSugerida: String?, cwd: String? = null, copiar: Boolean = false) {
        // Without an overview the click does nothing.
        val o = overview ?: return
        val contas = o.spawn.contasAcc
        val v = LayoutInflater.from(this).inflate(R.layout.dialog_retomar, null)
        val spConta = v.findViewById<Spinner>(R.id.sp_conta_retomar)
        val msg = v.findViewById<TextView>(R.id.tx_retomar_msg)
        // The message shows the first 8 characters of the sid, plus a line naming the detected
        // account when one was passed.
        msg.text = getString(if (copiar) R.string.claude_copiar_msg else R.string.retomar_msg, sid.take(8)) +
            if (contaSugerida != null) "\n" + getString(R.string.retomar_conta_detectada, contaSugerida) else ""
        configurarSpinner(spConta, contas)
        // Pré-seleciona a conta detectada se ela estiver na lista.
        val idx = if (contaSugerida != null) contas.indexOf(contaSugerida) else -1
        // indexOf gives -1 for an account that is not in the list, which leaves the first entry
        // selected by configurarSpinner.
        if (idx >= 0) spConta.setSelection(idx)

        AlertDialog.Builder(this)
            .setTitle(if (copiar) R.string.claude_copiar_titulo else R.string.retomar_titulo)
            .setView(v)
            .setPositiveButton(if (copiar) R.string.claude_copiar_abrir else R.string.retomar_abrir) { _, _ ->
                val body = JSONObject()
                    .put("kind", if (copiar) "claude-fork" else "acc-retomar")
                    .put("sid", sid).put("titulo", (if (copiar) "cópia Claude · " else "Claude · ") + sid.take(8))
                (spConta.selectedItem as? String)?.let { body.put("account", it) }
                // cwd is added only when it is known and non-blank.
                if (!cwd.isNullOrBlank()) body.put("cwd", cwd)
                // The same string goes into the body as "titulo" and serves as the provisional
                // title: a prefix that differs for copy and resume, followed by the first 8
                // characters of the sid.
                criarEAbrir(body, (if (copiar) "cópia Claude · " else "Claude · ") + sid.take(8))
            }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    /** Clicar numa sessão Claude da lista: se já há terminal vivo no hub pra ela,
     *  só reabre; se não, abre o dialog de retomar/cópia. */
    private fun abrirSessaoClaude(sid: String, contaSugerida: String?, cwd: String?, ativaForaDoHub: Boolean) {
        // Only live terminals count, so a dead terminal for the same session does not block
        // resuming it.
        val terminal = overview?.terminais?.firstOrNull { it.vivo && it.sessionId == sid }
        if (terminal != null) {
            TerminalActivity.abrir(this, terminal.id, terminal.titulo)
            return
        }
        // A session flagged active outside the hub is offered as a copy (copiar = true); any other
        // session gets the resume dialog.
        dialogClaude(sid, contaSugerida, cwd, copiar = ativaForaDoHub)
    }

    /** Retomar/copiar sessão Codex. */
    private fun abrirCodex(s: CodexSession, copiar: Boolean = false) {
        // Kind and title both switch on copiar, and the same title string is sent and used
        // provisionally.
        val body = JSONObject().put("kind", if (copiar) "codex-fork" else "codex-retomar")
            .put("sid", s.sid).put("titulo", if (copiar) "cópia · " + s.titulo else s.titulo)
        if (!s.cwd.isNullOrBlank()) body.put("cwd", s.cwd)
        criarEAbrir(body, if (copiar) "cópia · " + s.titulo else s.titulo)
    }

    private fun abrirSessaoCodex(s: CodexSession) {
        // A live hub terminal already bound to this sid is reopened instead of creating another.
        val existente = overview?.terminais?.firstOrNull { it.vivo && it.sessionId == s.sid }
        if (existente != null) {
            TerminalActivity.abrir(this, existente.id, existente.titulo)
            return
        }
        // Inactive sessions resume with no dialog. Active ones need confirmation and can only be
        // opened as a copy.
        if (!s.ativa) {
            abrirCodex(s)
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.codex_ativa_titulo)
            .setMessage(getString(R.string.codex_ativa_msg, s.titulo))
            .setPositiveButton(R.string.codex_abrir_copia) { _, _ -> abrirCodex(s, copiar = true) }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    // ─── menu ───

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_frota, menu)
        return true
    }

    /**
     * Handled items return true and the rest go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.m_atualizar -> carregar()
            R.id.m_servidor -> startActivity(Intent(this, SetupActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // ─── lista polimórfica ───

    private sealed class Item {
        /**
         * Six item kinds map onto three view types: header, notice, and a shared row layout for
         * the four content kinds.
         */
        class Cab(val texto: String) : Item()
        class Aviso(val texto: String) : Item()
        class Term(val t: TerminalInfo) : Item()
        class Jan(val w: JanelaAcc) : Item()
        class Ses(val s: Transcript) : Item()
        class Codex(val s: CodexSession) : Item()
    }

    inner class FrotaAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Replaced wholesale by montar; adapter positions index it directly.
         */
        private val itens = ArrayList<Item>()

        /**
         * Sections always come in the order terminals, ACC windows, transcripts, CodexSession.
         * Each is filtered by somenteAtivas, sorted newest first, and given a notice row when it
         * ends up empty.
         */
        fun montar(o: Overview) {
            itens.clear()
            itens.add(Item.Cab(getString(R.string.frota_terminais) + " — " + o.host))
            // Terminals are not capped. The filter keeps only live ones when somenteAtivas is on.
            val terms = o.terminais.filter { !somenteAtivas || it.vivo }
                .sortedByDescending { it.ultimaAtividade }
            if (terms.isEmpty()) itens.add(
                Item.Aviso(getString(if (somenteAtivas) R.string.frota_vazio_ativas else R.string.frota_vazio_terminais)),
            )
            terms.forEach { itens.add(Item.Term(it)) }

            // When ACC is unavailable the section shows just a header and a notice, with accErro
            // appended when present, and no windows.
            if (o.accOk) {
                itens.add(Item.Cab(
                    getString(R.string.frota_janelas) + if (o.resumo.isNotBlank()) " — " + o.resumo else "",
                ))
                // A window counts as active per janelaAtiva. The cap of 25 applies after sorting,
                // so the newest 25 are kept.
                val janelas = o.janelas.filter { !somenteAtivas || janelaAtiva(it) }
                    .sortedByDescending { it.updatedAt }
                if (janelas.isEmpty()) itens.add(Item.Aviso(getString(R.string.frota_vazio_ativas)))
                janelas.take(25).forEach { itens.add(Item.Jan(it)) }
            } else {
                itens.add(Item.Cab(getString(R.string.frota_janelas)))
                itens.add(Item.Aviso("ACC fora do ar" + (o.accErro?.let { ": $it" } ?: "")))
            }

            itens.add(Item.Cab(getString(R.string.frota_sessoes)))
            val sessoes = o.transcripts.filter { !somenteAtivas || it.ativa }
                .sortedByDescending { it.mtimeMs }
            if (sessoes.isEmpty()) itens.add(Item.Aviso(getString(R.string.frota_vazio_ativas)))
            // Transcripts are capped at the newest 40 and CodexSession entries at the newest 60.
            sessoes.take(40).forEach { itens.add(Item.Ses(it)) }

            itens.add(Item.Cab(getString(R.string.frota_codex_sessoes)))
            val codex = o.codexSessions.filter { !somenteAtivas || it.ativa }
                .sortedByDescending { it.mtimeMs }
            if (codex.isEmpty()) itens.add(
                Item.Aviso(getString(if (somenteAtivas) R.string.frota_vazio_ativas else R.string.frota_codex_vazio)),
            )
            codex.take(60).forEach { itens.add(Item.Codex(it)) }

            // The whole list is replaced at once, so a full data-set notification is used rather
            // than per-item changes.
            notifyDataSetChanged()
        }

        /**
         * Every content row returns 2 and shares item_linha, so binding must fully reset those
         * rows.
         */
        override fun getItemViewType(position: Int) = when (itens[position]) {
            is Item.Cab -> 0
            is Item.Aviso -> 1
            else -> 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inf = LayoutInflater.from(parent.context)
            val layout = when (viewType) {
                0 -> R.layout.item_cabecalho
                1 -> R.layout.item_aviso
                else -> R.layout.item_linha
            }
            // Anonymous holder; binding looks views up by id each time.
            return object : RecyclerView.ViewHolder(inf.inflate(layout, parent, false)) {}
        }

        override fun getItemCount() = itens.size

        /**
         * Rows of different kinds recycle the same layout, so each row branch sets title, sub,
         * badge and both click listeners.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val v = holder.itemView
            when (val item = itens[position]) {
                is Item.Cab -> v.findViewById<TextView>(R.id.texto_cab).text = item.texto
                is Item.Aviso -> v.findViewById<TextView>(R.id.texto_aviso).text = item.texto

                is Item.Term -> {
                    val t = item.t
                    v.findViewById<TextView>(R.id.titulo).text = t.titulo
                    v.findViewById<TextView>(R.id.sub).text =
                        t.kind + " · " + t.cols + "x" + t.rows + if (!t.vivo) " · encerrado (" + (t.exitCode ?: "?") + ")" else ""
                    val badge = v.findViewById<TextView>(R.id.badge)
                    badge.text = if (t.vivo) "hub" else "morto"
                    v.setOnClickListener { TerminalActivity.abrir(this@FrotaActivity, t.id, t.titulo) }
                    v.setOnLongClickListener {
                        AlertDialog.Builder(this@FrotaActivity)
                            .setTitle(R.string.term_encerrar)
                            .setMessage(getString(R.string.term_encerrar_confirma, t.titulo))
                            .setPositiveButton(R.string.ok) { _, _ ->
                                api.matarTerminal(t.id) { _, _ -> carregar(silencioso = true) }
                            }
                            .setNegativeButton(R.string.cancelar, null)
                            .show()
                        true
                    }
                }

                is Item.Jan -> {
                    val w = item.w
                    // The title comes from the transcript with the same session id, or "Sessão "
                    // plus the first 8 characters of the id when none matches.
                    val sessao = overview?.transcripts?.firstOrNull { it.sid == w.sessionId }
                    v.findViewById<TextView>(R.id.titulo).text =
                        sessao?.titulo ?: ("Sessão " + w.sessionId.take(8))
                    // For example, quota5h 40 with quota7d null gives " · 5h 40% 7d ?%". The whole
                    // part is omitted when quota5h is null.
                    val quota = if (w.quota5h != null)
                        " · 5h " + w.quota5h + "% 7d " + (w.quota7d ?: "?") + "%" else ""
                    // Account and model read "?" and the model id with its leading prefix
                    // stripped; the model part is omitted when modelId is null.
                    val contaModelo = (w.accountId ?: "?") +
                        (w.modelId?.let { " · " + it.removePrefix("claude-") } ?: "")
                    v.findViewById<TextView>(R.id.sub).text =
                        contaModelo + " · " + idade(w.updatedAt) + " · " +
                            (w.phase ?: "?") + quota + (w.cwd?.let { " · " + it } ?: "")
                    v.findViewById<TextView>(R.id.badge).text = w.health ?: "?"
                    // janelaAtiva decides whether the click offers a copy or a resume.
                    v.setOnClickListener { abrirSessaoClaude(w.sessionId, w.accountId, w.cwd, janelaAtiva(w)) }
                    // Clears a long-click handler left behind by a recycled terminal row.
                    v.setOnLongClickListener(null)
                }

                is Item.Codex -> {
                    val s = item.s
                    // The badge reads "hub" when a live terminal has this sid, otherwise "ativa
                    // PC" if the session is active, otherwise its estado.
                    val noHub = overview?.terminais?.any { it.vivo && it.sessionId == s.sid } == true
                    v.findViewById<TextView>(R.id.titulo).text =
                        s.titulo + " · " + s.sid.take(8) + " · " + idade(s.ageMin)
                    v.findViewById<TextView>(R.id.sub).text =
                        s.preview ?: s.cwd ?: (s.kb.toString() + " KB")
                    v.findViewById<TextView>(R.id.badge).text =
                        if (noHub) "hub" else if (s.ativa) "ativa PC" else s.estado
                    v.setOnClickListener { abrirSessaoCodex(s) }
                    v.setOnLongClickListener(null)
                }

                is Item.Ses -> {
                    val s = item.s
                    v.findViewById<TextView>(R.id.titulo).text =
                        (s.titulo ?: ("Claude " + s.sid.take(8))) + " · " + idade(s.ageMin)
                    v.findViewById<TextView>(R.id.sub).text =
                        s.preview ?: (s.kb.toString() + " KB")
                    v.findViewById<TextView>(R.id.badge).text = s.estado
                    // The transcript's ativa flag decides between copy and resume when no live
                    // terminal exists.
                    v.setOnClickListener { abrirSessaoClaude(s.sid, s.accountId, s.cwd, s.ativa) }
                    v.setOnLongClickListener(null)
                }
            }
        }
    }

    /**
     * Only these three health values count as active; any other value, null included, does not.
     * The list filter and the window click both use it.
     */
    private fun janelaAtiva(w: JanelaAcc) =
        w.health == "active" || w.health == "unresponsive" || w.health == "recovering"

    /**
     * For example, 0 gives "agora", 45 gives "há 45min", 150 gives "há 2h", 2879 gives "há 47h"
     * and 3000 gives "há 2d". Negative minutes also give "agora".
     */
    private fun idade(min: Int): String = when {
        min < 1 -> "agora"
        min < 60 -> "há ${min}min"
        min < 60 * 48 -> "há ${min / 60}h"
        else -> "há ${min / 1440}d"
    }

    private fun idade(timestampMs: Long): String {
        // A zero or negative timestamp means the window has no recorded activity.
        if (timestampMs <= 0) return "sem atividade"
        // A future timestamp clamps to 0 minutes, which reads "agora". Very old ones clamp to
        // Int.MAX_VALUE before toInt, so the conversion cannot wrap negative.
        val minutos = ((System.currentTimeMillis() - timestampMs).coerceAtLeast(0) / 60_000)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
        return idade(minutos)
    }

    companion object {
        /**
         * Key of the only-active switch in the "rchub_ui" preferences file.
         */
        private const val KEY_SOMENTE_ATIVAS = "somente_ativas"
    }
}
