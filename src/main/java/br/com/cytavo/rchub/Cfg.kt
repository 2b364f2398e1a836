/*
 * Keeps the hub base address and token in private shared preferences, and every read runs a
 * one-time default step first. A stored "default_revision" below DEFAULT_REVISION (0 when absent)
 * makes that step overwrite "base" with DEFAULT_BASE. Saving records the current revision, so a
 * base the user saved is not replaced on later reads.
 */
package br.com.cytavo.rchub

import android.content.Context

/** Configuração persistida do cliente (base do hub + token compartilhado). */
object Cfg {
    private const val PREFS = "rchub_cfg"
    private const val DEFAULT_REVISION = 2
    private const val DEFAULT_BASE = "http://10.95.247.217:7800"

    private fun garantirPadrao(c: Context) {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (p.getInt("default_revision", 0) >= DEFAULT_REVISION) return

        p.edit()
            .putString("base", DEFAULT_BASE)
            .putInt("default_revision", DEFAULT_REVISION)
            .apply()
    }

    /** Ex.: http://192.168.0.110:7800 (sem barra final) */
    fun baseUrl(c: Context): String? {
        garantirPadrao(c)
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("base", DEFAULT_BASE)
    }

    fun token(c: Context): String? {
        garantirPadrao(c)
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null)
    }

    /**
     * Writing the revision here stops garantirPadrao from overwriting this base on the next read.
     */
    fun salvar(c: Context, base: String, token: String) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("base", normalizar(base))
            .putString("token", token.trim())
            .putInt("default_revision", DEFAULT_REVISION)
            .apply()
    }

    fun configurado(c: Context): Boolean =
        !baseUrl(c).isNullOrBlank() && !token(c).isNullOrBlank()

    fun normalizar(u: String): String {
        var s = u.trim()
        if (s.isEmpty()) return s
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"
        return s.trimEnd('/')
    }

    fun wsBase(c: Context): String = baseUrl(c)!!.replaceFirst("http", "ws")
}
