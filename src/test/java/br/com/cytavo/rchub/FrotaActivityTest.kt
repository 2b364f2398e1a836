package br.com.cytavo.rchub

import br.com.cytavo.rchub.Apoio.abrirFrota
import br.com.cytavo.rchub.Apoio.esperar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class FrotaActivityTest {

    @Test
    fun extrasViramConfigEPrimeiraCargaFalhaAvisa() {
        val porta = ServerSocket(0).use { it.localPort }
        val a = abrirFrota("127.0.0.1:$porta/", " tok ")
        assertEquals("http://127.0.0.1:$porta", Cfg.baseUrl(a))
        assertEquals("tok", Cfg.token(a))
        esperar { ShadowToast.getTextOfLatestToast()?.startsWith("Erro ao carregar") == true }
    }
}
