/*
 * Runs FrotaActivity under Robolectric against HubFalso, a local fake hub started from
 * stubs/hub.json, which a test may first edit. The tests check the rows the list shows, the
 * dialogs it opens and the bodies it posts. Most tests go through iniciar, which starts the hub,
 * opens the activity on its url, confirms the server dialog and waits for the list to fill; parar
 * shuts the hub down after each test. Rows are compared as the " | "-joined texts that
 * Apoio.linhas reads from each bound view. Creation is checked on the hub side, where criado reads
 * the body of each POST.
 */
package br.com.cytavo.rchub

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import br.com.cytavo.rchub.Apoio.abrirFrota
import br.com.cytavo.rchub.Apoio.carregada
import br.com.cytavo.rchub.Apoio.esperar
import br.com.cytavo.rchub.Apoio.linha
import br.com.cytavo.rchub.Apoio.linhas
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.HubFalso
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FrotaActivityTest {
    /**
     * Null in tests that never start a hub, hence the safe call in parar.
     */
    private var hub: HubFalso? = null

    @After
    fun parar() {
        hub?.parar()
    }

    private fun iniciar(mudar: (JSONObject) -> Unit = {}): FrotaActivity {
        val h = Apoio.hub(mudar = mudar).also { hub = it }
        return abrirFrota(h.url).also { carregada(it) }
    }

    private fun dialogo() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun confirmar() = dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /** Espera o hub ter [n] terminais e a frota abrir a TerminalActivity; devolve o último corpo do POST. */
    private fun criado(a: FrotaActivity, n: Int = 1): JSONObject {
        // Both the POST reaching the hub and the start of TerminalActivity happen asynchronously,
        // so the test waits for both. The fake hub names terminals "t" plus its count, so the nth
        // terminal created in a test is "t$n".
        esperar { hub!!.terminais.size == n && shadowOf(a).peekNextStartedActivity() != null }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(TerminalActivity::class.java.name, i.component!!.className)
        assertEquals("t$n", i.getStringExtra("id"))
        return hub!!.terminais.getValue("t$n").corpo
    }

    /**
     * Only the joined texts are kept, so assertions compare plain strings row by row.
     */
    private fun texto(a: FrotaActivity) = linhas(a).map { it.first }

    @Test
    fun extrasViramConfigEPrimeiraCargaFalhaAvisa() {
        // Binding port 0 and closing the socket gives a port with nothing listening at that
        // moment, so the first load is expected to fail.
        val porta = ServerSocket(0).use { it.localPort }
        val recusada = abrirFrota("127.0.0.1:$porta/", " tok ", confirmar = false)
        assertEquals("http://127.0.0.1:$porta", dialogo().findViewById<TextView>(android.R.id.message).text)
        assertNull(shadowOf(recusada).nextStartedActivity)
        dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Declining the server dialog starts nothing and leaves Cfg unconfigured.
        assertFalse(Cfg.configurado(recusada))
        val a = abrirFrota("127.0.0.1:$porta/", " tok ")
        assertEquals("http://127.0.0.1:$porta", Cfg.baseUrl(a))
        // The token " tok " is saved trimmed.
        assertEquals("tok", Cfg.token(a))
        esperar { ShadowToast.getTextOfLatestToast()?.startsWith("Erro ao carregar") == true }
    }

    @Test
    fun listaAsSecoesDoHubERecarregaACada6s() {
        val a = iniciar()
        val t = texto(a)
        // Eight rows with the active-only filter on by default: one header per section and one row
        // per item, with "Nada ativo" standing for the empty terminal list.
        assertEquals("Terminais — PC-TESTE", t[0])
        assertEquals("Nada ativo", t[1])
        assertEquals("Janelas ACC — ativas 1 · caídas 1 · paradas 0", t[2])
        // Only the start and end of this row are compared; this test does not fix the text between
        // them.
        assertTrue(t[3], t[3].startsWith("Refatorar o parser | conta1 · sonnet-4 · "))
        assertTrue(t[3], t[3].endsWith(" · working · 5h 42% 7d 17% · C:\\proj\\um | active"))
        assertEquals("Sessões Claude", t[4])
        assertEquals("Refatorar o parser · há 3min | ajustando testes | ativa", t[5])
        assertEquals("Sessões Codex", t[6])
        assertEquals("Codex do site · dddd4444 · há 1min | build ok | ativa PC", t[7])
        assertEquals(8, t.size)

        // The terminal is put straight into the fake hub, with no POST. Moving the clock forward 6
        // s lets the periodic reload fetch it.
        hub!!.terminais["t1"] = HubFalso.Terminal("t1", JSONObject().put("kind", "cmd").put("titulo", "meu cmd"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        esperar { "meu cmd | cmd · 80x24 | hub" in texto(a) }
    }

    @Test
    fun accForaDoArMostraOErro() {
        // With acc ok false, the section header stays and a row with the hub's error text replaces
        // the window rows.
        val a = iniciar { it.put("acc", JSONObject().put("ok", false).put("erro", "sem resposta")) }
        val t = texto(a)
        assertEquals(listOf("Janelas ACC", "ACC fora do ar: sem resposta"), t.subList(2, 4))
    }

    @Test
    fun filtroSomenteAtivasRefiltraELembra() {
        val a = iniciar()
        val filtro = a.findViewById<SwitchCompat>(R.id.filtro_ativas)
        // The filter starts checked. Turning it off also shows stopped sessions, and a second
        // activity opened afterwards starts with it off, so the choice outlives the first
        // activity.
        assertTrue(filtro.isChecked)
        filtro.performClick()
        val t = texto(a)
        assertTrue(t.any { it.startsWith("Sessão bbbb2222 | conta2 · ") })
        assertTrue("Claude cccc3333 · há 3h | 48 KB | parada" in t)
        assertTrue("Codex eeee5555 · eeee5555 · há 2d | 12 KB | parada" in t)

        val b = abrirFrota(hub!!.url)
        assertFalse(b.findViewById<SwitchCompat>(R.id.filtro_ativas).isChecked)
        carregada(b)
        assertTrue("Claude cccc3333 · há 3h | 48 KB | parada" in texto(b))
    }

    @Test
    fun novaSessaoCriaEAbreOTerminal() {
        val a = iniciar()
        a.findViewById<View>(R.id.fab).performClick()
        val d = dialogo()
        assertTrue(d.findViewById<RadioButton>(R.id.r_acc).isChecked)
        // Index 1 of the account spinner and index 2 of the model spinner map to "conta2" and
        // "sonnet" with the lists in stubs/hub.json.
        d.findViewById<Spinner>(R.id.sp_conta).setSelection(1)
        d.findViewById<Spinner>(R.id.sp_modelo).setSelection(2)
        confirmar()
        val corpo = criado(a)
        assertEquals("acc", corpo.getString("kind"))
        assertEquals("conta2", corpo.getString("account"))
        assertEquals("sonnet", corpo.getString("model"))
    }

    @Test
    fun novaSessaoRegrasDoDialogo() {
        // Empty contasAcc and perfis lists lead the ACC and profile choices to their warning
        // toasts instead of a POST.
        val a = iniciar { it.put("spawn", JSONObject().put("contasAcc", JSONArray()).put("perfis", JSONArray())) }
        fun abrir(radio: Int): AlertDialog {
            a.findViewById<View>(R.id.fab).performClick()
            return dialogo().also { it.findViewById<RadioButton>(radio).performClick() }
        }
        abrir(R.id.r_acc); confirmar()
        esperar { ShadowToast.getTextOfLatestToast() == "Nenhuma conta ACC disponível" }
        abrir(R.id.r_perfil); confirmar()
        esperar { ShadowToast.getTextOfLatestToast() == "Nenhum perfil Claude disponível" }
        // Confirming the custom choice with nothing filled in posts nothing: the acc-auto terminal
        // after it is still t1.
        abrir(R.id.r_custom); confirmar()
        abrir(R.id.r_acc_auto).findViewById<EditText>(R.id.ed_cwd).setText("C:\\oculto")
        confirmar()
        val auto = criado(a)
        assertEquals("acc-auto", auto.getString("kind"))
        // acc-auto posts neither account nor cwd, even with a folder typed in the dialog.
        assertFalse(auto.has("account"))
        assertFalse(auto.has("cwd"))
        abrir(R.id.r_codex).findViewById<EditText>(R.id.ed_cwd).setText(" C:\\site ")
        confirmar()
        val codex = criado(a, 2)
        assertEquals("codex", codex.getString("kind"))
        // The Codex cwd is posted trimmed.
        assertEquals("C:\\site", codex.getString("cwd"))
    }

    @Test
    fun sessaoClaudeAtivaNoPcViraCopia() {
        val a = iniciar()
        // "| active" matches the ACC window row, whose badge is "active".
        linha(a, "| active").performClick()
        val msg = dialogo().findViewById<android.widget.TextView>(R.id.tx_retomar_msg).text.toString()
        assertTrue(msg, msg.contains("aaaa1111") && msg.contains("Conta detectada: conta1"))
        confirmar()
        val corpo = criado(a)
        assertEquals("claude-fork", corpo.getString("kind"))
        assertEquals("aaaa1111-janela-ativa", corpo.getString("sid"))
        assertEquals("conta1", corpo.getString("account"))
        // Copying a session that is running on the PC posts claude-fork with the window's session
        // id, its account and its folder.
        assertEquals("C:\\proj\\um", corpo.getString("cwd"))
    }

    @Test
    fun sessaoClaudeParadaRetomaEDepoisReabre() {
        val a = iniciar()
        a.findViewById<SwitchCompat>(R.id.filtro_ativas).performClick()
        linha(a, "Claude cccc3333").performClick()
        confirmar()
        val corpo = criado(a)
        assertEquals("acc-retomar", corpo.getString("kind"))
        assertEquals("conta2", corpo.getString("account"))

        // After the resume creates t1, a reload shows the session as "Claude · cccc3333", now tied
        // to that terminal.
        shadowOf(a).clickMenuItem(R.id.m_atualizar)
        esperar { texto(a).any { it.startsWith("Claude · cccc3333") } }
        // The latest dialog is cleared, so the null check below proves the second click opened
        // none. That click opens t1 directly, and the hub still holds a single terminal.
        ShadowAlertDialog.reset()
        linha(a, "Claude cccc3333").performClick()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("t1", shadowOf(a).nextStartedActivity.getStringExtra("id"))
        assertEquals(1, hub!!.terminais.size)
    }

    @Test
    fun sessaoCodexAtivaPedeConfirmacaoECopia() {
        val a = iniciar()
        linha(a, "Codex do site").performClick()
        confirmar()
        val corpo = criado(a)
        assertEquals("codex-fork", corpo.getString("kind"))
        assertEquals("cópia · Codex do site", corpo.getString("titulo"))
        // The copy's title is "cópia · " plus the session title.
        assertEquals("dddd4444-codex-ativa", corpo.getString("sid"))
    }

    @Test
    fun sessaoCodexParadaRetomaSemPerguntar() {
        val a = iniciar()
        a.findViewById<SwitchCompat>(R.id.filtro_ativas).performClick()
        linha(a, "Codex eeee5555").performClick()
        // The latest dialog is the server confirmation, already dismissed, so the click opened no
        // question before posting codex-retomar.
        assertFalse(dialogo().isShowing)
        val corpo = criado(a)
        assertEquals("codex-retomar", corpo.getString("kind"))
        assertEquals("Codex eeee5555", corpo.getString("titulo"))
    }

    @Test
    fun toqueLongoEncerraOTerminal() {
        val h = Apoio.hub().also { hub = it }
        // The terminal is put in the hub before the activity opens, so the first load lists it.
        h.terminais["t1"] = HubFalso.Terminal("t1", JSONObject().put("kind", "cmd"))
        val a = abrirFrota(h.url)
        carregada(a)
        linha(a, "cmd · 80x24").performLongClick()
        confirmar()
        // Confirming the long-click dialog makes the fake hub's DELETE mark t1 dead. After the
        // reload, row 1 is expected to read "Nada ativo" again.
        esperar { !h.terminais.getValue("t1").vivo }
        esperar { texto(a)[1] == "Nada ativo" }
    }

    @Test
    fun tokenErradoAvisaNaCarga() {
        val h = Apoio.hub().also { hub = it }
        abrirFrota(h.url, "errado")
        // For a wrong x-rc-token the fake hub answers 401 with erro "token inválido", which the
        // load error toast shows.
        esperar { ShadowToast.getTextOfLatestToast() == "Erro ao carregar: token inválido" }
    }
}
