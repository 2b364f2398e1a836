/*
 * Unit checks that need no hub: parseOverview on a JSON with no sections, or with null and blank
 * fields, and Cfg.normalizar on raw server addresses.
 */
package br.com.cytavo.rchub

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelosTest {

    @Test
    fun overviewSemChavesFicaVazio() {
        // With only host present, accOk is false, accErro is null, resumo is empty, every list is
        // empty and spawn holds three empty lists.
        val o = parseOverview(JSONObject("""{"host": "PC"}"""))
        assertEquals("PC", o.host)
        assertFalse(o.accOk)
        assertNull(o.accErro)
        assertEquals("", o.resumo)
        assertTrue(o.janelas.isEmpty() && o.transcripts.isEmpty() && o.codexSessions.isEmpty() && o.terminais.isEmpty())
        assertEquals(SpawnInfo(emptyList(), emptyList(), emptyList()), o.spawn)
    }

    @Test
    fun overviewCamposNulosResumoECodexSemTitulo() {
        val o = parseOverview(JSONObject("""{
            "acc": {"ok": true, "summary": {"active": 3, "unresponsive": 2, "recovering": 0, "fallen": 0},
              "windows": [{"sessionId": "s1", "accountId": " ", "quota": {"fiveHourUsedPct": null, "sevenDayUsedPct": 9}},
                          {"sessionId": "s2", "quota": null}]},
            "codexSessions": [{"sid": "a1b2c3d4e5", "titulo": " "}],
            "terminais": [{"id": "t1", "exitCode": null}, {"id": "t2", "exitCode": 0}]}"""))
        // The summary text shows the active, unresponsive and fallen counts; recovering is not
        // part of the expected text.
        assertEquals("ativas 3 · sem resposta 2 · caídas 0", o.resumo)
        val (w1, w2) = o.janelas
        // A blank accountId reads as null. A null quota field reads as null, and a whole null
        // quota leaves both percentages and the level null. A missing heartbeat age gives -1.
        assertNull(w1.accountId)
        assertNull(w1.quota5h)
        assertEquals(9, w1.quota7d)
        assertEquals(-1L, w1.heartbeatAgeMs)
        assertNull(w2.quota5h)
        assertNull(w2.quota7d)
        assertNull(w2.quotaLevel)
        // A blank Codex title falls back to "Codex " plus the first 8 characters of the sid:
        // "a1b2c3d4e5" gives "a1b2c3d4".
        assertEquals("Codex a1b2c3d4", o.codexSessions[0].titulo)
        // A JSON null exitCode stays null, while 0 stays 0.
        assertNull(o.terminais[0].exitCode)
        assertEquals(0, o.terminais[1].exitCode)
    }

    @Test
    fun normalizarUrl() {
        assertEquals("http://127.0.0.1:7800", Cfg.normalizar(" 127.0.0.1:7800// "))
        assertEquals("https://hub.local", Cfg.normalizar("https://hub.local/"))
        assertEquals("", Cfg.normalizar("   "))
    }
}
