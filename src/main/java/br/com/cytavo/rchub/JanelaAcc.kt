package br.com.cytavo.rchub

/** Estado de conta, modelo e cota de uma sessão. */
data class JanelaAcc(
    val sessionId: String,
    val accountId: String?,
    val modelId: String?,
    val effort: String?,
    val phase: String?,
    val health: String?,
    val cwd: String?,
    val heartbeatAgeMs: Long,
    val updatedAt: Long,
    val lastEvent: String?,
    val quota5h: Int?,
    val quota7d: Int?,
    val quotaLevel: String?,
)
