/*
 * Turns the hub's overview JSON into the Overview model by reading the account block, the window,
 * transcript, terminal and Codex session arrays, and the spawn options. Each array element becomes
 * one data object, in source order. A missing section becomes an empty list or a default value
 * rather than an error. Optional text goes through str(), so null, missing or blank values all
 * arrive as null, while identifier fields use optString and arrive as empty strings instead.
 */
package br.com.cytavo.rchub

import org.json.JSONArray
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────────────────────────
// Modelos de dominio + parser do overview do hub. Campos ausentes, nulos ou em branco
// (account/model/sessionId/cwd, lastEvent) — `str()` normaliza pra null.
// ─────────────────────────────────────────────────────────────────────────────────────────────

// ── Helpers de parse ─────────────────────────────────────────────────────────────────────────

private fun str(o: JSONObject, k: String): String? =
    if (o.isNull(k)) null else o.optString(k).ifBlank { null }

/**
 * Returns an empty list when the key is missing or is not an array; otherwise reads every element
 * by index, keeping order and duplicates.
 */
private fun lista(o: JSONObject, k: String): List<String> {
    val a = o.optJSONArray(k) ?: return emptyList()
    return (0 until a.length()).map { a.getString(it) }
}

fun parseOverview(j: JSONObject): Overview {
    // A missing acc falls back to an empty object, so every lookup below returns its default:
    // accOk false, no windows and an empty resumo.
    val acc = j.optJSONObject("acc") ?: JSONObject()
    val sum = acc.optJSONObject("summary")
    // Active, fallen and stopped are shown whenever their key exists, even at zero, but
    // unresponsive and recovering only when above zero. For example, active 2, unresponsive 0,
    // fallen 1 gives "ativas 2 · caídas 1", and no summary gives an empty string.
    val resumo = if (sum == null) "" else buildList {
        if (sum.has("active")) add("ativas ${sum.optInt("active")}")
        if (sum.optInt("unresponsive") > 0) add("sem resposta ${sum.optInt("unresponsive")}")
        if (sum.optInt("recovering") > 0) add("recuperando ${sum.optInt("recovering")}")
        if (sum.has("fallen")) add("caídas ${sum.optInt("fallen")}")
        if (sum.has("stopped")) add("paradas ${sum.optInt("stopped")}")
    }.joinToString(" · ")

    val janelas = ArrayList<JanelaAcc>()
    acc.optJSONArray("windows")?.let { a ->
        for (i in 0 until a.length()) {
            val w = a.getJSONObject(i)
            val q = w.optJSONObject("quota")
            // heartbeatAgeMs defaults to -1 and updatedAt to 0 when absent. The quota percentages
            // stay null unless the quota object exists and holds a non-null value, so 0% and
            // unknown remain distinct.
            janelas += JanelaAcc(
                sessionId = w.optString("sessionId"),
                accountId = str(w, "accountId"),
                modelId = str(w, "modelId"),
                effort = str(w, "effort"),
                phase = str(w, "phase"),
                health = str(w, "health"),
                cwd = str(w, "cwd"),
                heartbeatAgeMs = w.optLong("heartbeatAgeMs", -1),
                updatedAt = w.optLong("updatedAt", 0),
                lastEvent = str(w, "lastEvent"),
                quota5h = if (q != null && !q.isNull("fiveHourUsedPct")) q.optInt("fiveHourUsedPct") else null,
                quota7d = if (q != null && !q.isNull("sevenDayUsedPct")) q.optInt("sevenDayUsedPct") else null,
                quotaLevel = q?.optString("level")?.ifBlank { null },
            )
        }
    }

    val transcripts = ArrayList<Transcript>()
    j.optJSONArray("transcripts")?.let { a ->
        for (i in 0 until a.length()) {
            val t = a.getJSONObject(i)
            transcripts += Transcript(
                sid = t.optString("sid"), titulo = str(t, "titulo"), ageMin = t.optInt("ageMin"),
                mtimeMs = t.optLong("mtimeMs", 0), estado = t.optString("estado"),
                preview = str(t, "preview"), ativa = t.optBoolean("ativa", false),
                accountId = str(t, "accountId"), cwd = str(t, "cwd"), kb = t.optInt("kb"),
            )
        }
    }

    val terminais = ArrayList<TerminalInfo>()
    j.optJSONArray("terminais")?.let { a ->
        for (i in 0 until a.length()) {
            val t = a.getJSONObject(i)
            // exitCode is null both when the key is absent and when it is JSON null, since isNull
            // covers both cases.
            terminais += TerminalInfo(
                id = t.optString("id"), kind = t.optString("kind"), titulo = t.optString("titulo"),
                account = str(t, "account"), model = str(t, "model"),
                sessionId = str(t, "sessionId"), cwd = str(t, "cwd"),
                vivo = t.optBoolean("vivo", false),
                exitCode = if (t.isNull("exitCode")) null else t.optInt("exitCode"),
                clientes = t.optInt("clientes"), cols = t.optInt("cols"), rows = t.optInt("rows"),
                ultimaAtividade = t.optLong("ultimaAtividade"),
            )
        }
    }

    val codexSessions = ArrayList<CodexSession>()
    j.optJSONArray("codexSessions")?.let { a ->
        for (i in 0 until a.length()) {
            val s = a.getJSONObject(i)
            // A blank or missing title becomes "Codex" plus the first eight characters of sid, so
            // sid "a1b2c3d4e5" yields "Codex a1b2c3d4".
            codexSessions += CodexSession(
                sid = s.optString("sid"), titulo = s.optString("titulo").ifBlank { "Codex ${s.optString("sid").take(8)}" },
                ageMin = s.optInt("ageMin"), mtimeMs = s.optLong("mtimeMs", 0), estado = s.optString("estado"),
                ativa = s.optBoolean("ativa", false), cwd = str(s, "cwd"),
                preview = str(s, "preview"), kb = s.optInt("kb"),
            )
        }
    }

    // Without a spawn object, all three option lists come back empty.
    val sp = j.optJSONObject("spawn") ?: JSONObject()
    // accErro is null when its key is absent or JSON null; otherwise its value is read as text.
    return Overview(
        host = j.optString("host"),
        accOk = acc.optBoolean("ok", false),
        accErro = if (acc.isNull("erro")) null else acc.optString("erro"),
        resumo = resumo, janelas = janelas, transcripts = transcripts, codexSessions = codexSessions, terminais = terminais,
        spawn = SpawnInfo(contasAcc = lista(sp, "contasAcc"), perfis = lista(sp, "perfis"), modelos = lista(sp, "modelos")),
    )
}
