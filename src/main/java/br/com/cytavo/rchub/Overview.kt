/*
 * Immutable snapshot of one hub overview, built by parseOverview from the hub's JSON.
 */
package br.com.cytavo.rchub

data class Overview(
    val host: String, val accOk: Boolean, val accErro: String?, val resumo: String,
    val janelas: List<JanelaAcc>, val transcripts: List<Transcript>, val codexSessions: List<CodexSession>,
    val terminais: List<TerminalInfo>, val spawn: SpawnInfo,
)
