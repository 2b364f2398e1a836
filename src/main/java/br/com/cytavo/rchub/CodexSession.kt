package br.com.cytavo.rchub

/** Uma sessão Codex. */
data class CodexSession(
    val sid: String,
    val titulo: String,
    val ageMin: Int,
    val mtimeMs: Long,
    val estado: String,
    val ativa: Boolean,
    val cwd: String?,
    val preview: String?,
    val kb: Int,
)
