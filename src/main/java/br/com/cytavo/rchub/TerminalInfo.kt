/*
 * Immutable value describing one terminal by id and kind, with its vivo flag, optional exitCode,
 * clientes count, cols and rows, and ultimaAtividade.
 */
package br.com.cytavo.rchub

data class TerminalInfo(
    val id: String,
    val kind: String,
    val titulo: String,
    val account: String?,
    val model: String?,
    val sessionId: String?,
    val cwd: String?,
    val vivo: Boolean,
    val exitCode: Int?,
    val clientes: Int,
    val cols: Int,
    val rows: Int,
    val ultimaAtividade: Long,
)
