/*
 * Sends token-authenticated requests to the hub, with the base and token read from Cfg, and opens
 * terminal WebSockets on the same client. Each REST call builds a request and passes it to
 * executar. executar runs it asynchronously and delivers exactly one callback on the main thread:
 * either a parsed JSON object or an error message. The public methods reduce that JSON to the
 * single value their callers need.
 */
package br.com.cytavo.rchub

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Cliente HTTP/WebSocket do hub — token no header, JSON nas respostas. */
class HubApi(private val ctx: Context) {
    /**
     * The 20-second ping keeps idle terminal WebSockets from being dropped. Reads that wait longer
     * than 20 seconds fail with a timeout.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * Returns an unbuilt builder so callers can add POST or DELETE before build(). A missing token
     * is sent as an empty header.
     */
    private fun req(caminho: String) = Request.Builder()
        .url(Cfg.baseUrl(ctx)!! + caminho)
        .header("x-rc-token", Cfg.token(ctx) ?: "")

    /**
     * Failures report the IOException message. A non-2xx response reports the body's "erro" field,
     * or "HTTP <code>" when that field is blank or unparseable. A 2xx response whose body is not a
     * JSON object reports "resposta inválida".
     */
    private fun executar(r: Request, cb: (JSONObject?, String?) -> Unit) {
        client.newCall(r).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { cb(null, e.message ?: "falha de rede") }
            }
            override fun onResponse(call: Call, resp: Response) {
                // use closes the response, including on the early return.
                resp.use {
                    val corpo = it.body?.string() ?: ""
                    if (!it.isSuccessful) {
                        var err = ""
                        try { err = JSONObject(corpo).optString("erro") } catch (_: Exception) {}
                        main.post { cb(null, err.ifBlank { "HTTP ${it.code}" }) }
                        return
                    }
                    val j = try { JSONObject(corpo) } catch (_: Exception) { null }
                    main.post { if (j != null) cb(j, null) else cb(null, "resposta inválida") }
                }
            }
        })
    }

    /**
     * Uses the given base and token, not the stored ones, so a setup can be checked before salvar.
     */
    fun testar(base: String, token: String, cb: (String?, String?) -> Unit) {
        val r = Request.Builder()
            .url(Cfg.normalizar(base) + "/api/health")
            .header("x-rc-token", token.trim())
            .build()
        executar(r) { j, err -> cb(j?.optString("host"), err) }
    }

    fun overview(cb: (Overview?, String?) -> Unit) =
        executar(req("/api/overview").build()) { j, err -> cb(j?.let { parseOverview(it) }, err) }

    /**
     * A blank or missing "id" becomes null.
     */
    fun criarTerminal(body: JSONObject, cb: (String?, String?) -> Unit) =
        executar(req("/api/terminals").post(body.toString().toRequestBody(JSON)).build()) { j, e ->
            cb(j?.optString("id")?.takeIf { it.isNotBlank() }, e)
        }

    /**
     * Success means only that a JSON object came back with a 2xx status.
     */
    fun matarTerminal(id: String, cb: (Boolean, String?) -> Unit) =
        executar(req("/api/terminals/$id").delete().build()) { j, e -> cb(j != null, e) }

    fun wsTerminal(id: String, listener: WebSocketListener): WebSocket {
        val r = Request.Builder()
            .url(Cfg.wsBase(ctx) + "/ws/terminals/$id")
            .header("x-rc-token", Cfg.token(ctx) ?: "")
            .build()
        return client.newWebSocket(r, listener)
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        val main = Handler(Looper.getMainLooper())
    }
}
