package br.com.cytavo.rchub

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.HubFalso
import java.io.File

/** Apoio dos testes e do início: hub de mentira, espera pelo looper, leitura da lista da frota. */
object Apoio {
    const val TOKEN = "segredo"

    /** Sobe o hub de mentira com stubs/hub.json; [mudar] altera esse JSON antes. */
    fun hub(json: File = File("stubs/hub.json"), mudar: (JSONObject) -> Unit = {}): HubFalso {
        val o = JSONObject(json.readText()).also(mudar)
        val f = File.createTempFile("hub", ".json").apply { writeText(o.toString()); deleteOnExit() }
        return HubFalso(f, TOKEN).iniciar()
    }

    /** Roda o looper principal até [cond], por no máximo 10 s (as respostas chegam por outra thread). */
    fun esperar(cond: () -> Boolean) {
        val fim = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < fim) { "tempo esgotado" }
            Thread.sleep(10)
        }
    }

    /** Abre a frota com os extras server e token e, se [confirmar], confirma o servidor no diálogo. */
    fun abrirFrota(server: String, token: String = TOKEN, confirmar: Boolean = true): FrotaActivity {
        val i = Intent(RuntimeEnvironment.getApplication(), FrotaActivity::class.java)
            .putExtra("server", server).putExtra("token", token)
        val a = Robolectric.buildActivity(FrotaActivity::class.java, i).setup().get()
        if (confirmar) (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return a
    }

    /** Cada linha da lista, montada pelo adapter da frota: os textos da linha separados por " | ". */
    fun linhas(a: FrotaActivity): List<Pair<String, android.view.View>> {
        val lista = a.findViewById<RecyclerView>(R.id.lista)
        val ad = lista.adapter!!
        return (0 until ad.itemCount).map { i ->
            val h = ad.createViewHolder(lista, ad.getItemViewType(i))
            ad.bindViewHolder(h, i)
            val textos = listOf(R.id.texto_cab, R.id.texto_aviso, R.id.titulo, R.id.sub, R.id.badge)
                .mapNotNull { h.itemView.findViewById<TextView>(it)?.text?.toString() }
            textos.joinToString(" | ") to h.itemView
        }
    }

    fun carregada(a: FrotaActivity): List<Pair<String, android.view.View>> {
        esperar { linhas(a).isNotEmpty() }
        return linhas(a)
    }

    fun linha(a: FrotaActivity, texto: String) = linhas(a).first { texto in it.first }.second
}
