/*
 * Immutable value describing one transcript by sid, carrying ageMin, mtimeMs, estado, an optional
 * preview, the ativa flag and kb.
 */
package br.com.cytavo.rchub

data class Transcript(
    val sid: String,
    val titulo: String?,
    val ageMin: Int,
    val mtimeMs: Long,
    val estado: String,
    val preview: String?,
    val ativa: Boolean,
    val accountId: String?,
    val cwd: String?,
    val kb: Int,
)
