// Stand-in for the hub, the PC server that runs terminals, which can't be had here: not the real
// hub. It serves on 127.0.0.1 (MockWebServer does the HTTP and WebSocket work) the API that the
// app uses, checks x-rc-token, keeps the terminals that POST creates in memory as plain text grids
// and takes the rest of the overview (host, acc, transcripts, codexSessions, spawn) from a JSON file.
package stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress

class HubFalso(arquivoJson: File, private val token: String) {

    /** Um terminal do hub: a tela é uma grade de texto onde o stdin é escrito (CR abre linha). */
    class Terminal(val id: String, val corpo: JSONObject) {
        var vivo = true
        var exitCode: Int? = null
        var cols = 80
        var rows = 24
        var ultimaAtividade = System.currentTimeMillis()
        val stdin = StringBuilder()
        val linhas = mutableListOf(StringBuilder())
        val sockets = mutableListOf<WebSocket>()
        val titulo get() = corpo.optString("titulo").ifBlank { corpo.optString("kind") }

        fun escrever(s: String) {
            stdin.append(s)
            ultimaAtividade = System.currentTimeMillis()
            for (c in s) {
                when {
                    c == '\r' -> linhas += StringBuilder()
                    c.code < 0x20 -> linhas.last().append('^').append((c.code + 64).toChar())
                    c.code == 0x7f -> linhas.last().append("^?")
                    else -> linhas.last().append(c)
                }
            }
        }

        fun tela(): JSONObject {
            val visiveis = linhas.takeLast(rows).map { it.toString().take(cols) }
            return JSONObject().put("type", "screen").put("lines", JSONArray(visiveis))
                .put("cx", minOf(visiveis.last().length, cols - 1)).put("cy", visiveis.size - 1)
        }

        fun json(): JSONObject = JSONObject().put("id", id).put("kind", corpo.optString("kind"))
            .put("titulo", titulo).put("account", corpo.opt("account")).put("model", corpo.opt("model"))
            .put("sessionId", corpo.opt("sid")).put("cwd", corpo.opt("cwd")).put("vivo", vivo)
            .put("exitCode", exitCode).put("clientes", sockets.size).put("cols", cols).put("rows", rows)
            .put("ultimaAtividade", ultimaAtividade)
    }

    private val base = JSONObject(arquivoJson.readText())
    private val servidor = MockWebServer()
    val terminais = LinkedHashMap<String, Terminal>()

    val url: String get() = "http://127.0.0.1:${servidor.port}"

    fun iniciar(): HubFalso {
        servidor.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = atender(request)
        }
        servidor.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun parar() = servidor.shutdown()

    private fun json(codigo: Int, o: JSONObject) = MockResponse().setResponseCode(codigo)
        .setHeader("Content-Type", "application/json").setBody(o.toString())

    @Synchronized
    private fun atender(r: RecordedRequest): MockResponse {
        if (r.getHeader("x-rc-token") != token) return json(401, JSONObject().put("erro", "token inválido"))
        val caminho = r.requestUrl?.encodedPath ?: ""
        return when {
            r.method == "GET" && caminho == "/api/health" -> json(200, JSONObject().put("host", base.optString("host")))
            r.method == "GET" && caminho == "/api/overview" ->
                json(200, JSONObject(base.toString()).put("terminais", JSONArray(terminais.values.map { it.json() })))
            r.method == "POST" && caminho == "/api/terminals" -> {
                val t = Terminal("t${terminais.size + 1}", JSONObject(r.body.readUtf8()))
                terminais[t.id] = t
                json(200, JSONObject().put("id", t.id))
            }
            r.method == "DELETE" && caminho.startsWith("/api/terminals/") -> {
                val t = terminais[caminho.substringAfterLast('/')]
                    ?: return json(404, JSONObject().put("erro", "terminal não existe"))
                t.vivo = false
                t.exitCode = 1
                t.sockets.forEach { it.send(JSONObject().put("type", "exit").put("code", 1).toString()) }
                json(200, JSONObject().put("ok", true))
            }
            caminho.startsWith("/ws/terminals/") ->
                MockResponse().withWebSocketUpgrade(conexao(terminais[caminho.substringAfterLast('/')]))
            else -> json(404, JSONObject().put("erro", "rota desconhecida"))
        }
    }

    private fun conexao(t: Terminal?) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response): Unit = synchronized(this@HubFalso) {
            if (t == null) {
                webSocket.send(JSONObject().put("type", "erro").put("mensagem", "terminal não existe").toString())
                webSocket.close(1000, null)
            } else {
                t.sockets += webSocket
                webSocket.send(JSONObject().put("type", "hello").put("titulo", t.titulo).toString())
                webSocket.send(t.tela().toString())
                if (!t.vivo) webSocket.send(JSONObject().put("type", "exit").put("code", t.exitCode).toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(this@HubFalso) {
            val m = JSONObject(text)
            when (m.optString("type")) {
                "stdin" -> t!!.escrever(m.optString("data"))
                "resize" -> { t!!.cols = m.optInt("cols"); t.rows = m.optInt("rows") }
            }
            webSocket.send(t!!.tela().toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String): Unit = synchronized(this@HubFalso) {
            t?.sockets?.remove(webSocket)
            webSocket.close(1000, null)
        }
    }
}
