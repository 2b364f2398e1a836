package br.com.cytavo.rchub

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * O início do app aqui (README): sobe o hub de mentira com o JSON de -Dhub.json (stubs/hub.json
 * por padrão), abre a FrotaActivity apontada para ele, imprime a lista e grava target/frota.png.
 * Fora dos padrões *Test do Surefire: roda só com -Dtest=Inicio.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Inicio {
    @Test
    fun iniciar() {
        val hub = Apoio.hub(File(System.getProperty("hub.json") ?: "stubs/hub.json"))
        println("hub de mentira em ${hub.url}")
        val a = Apoio.abrirFrota(hub.url)
        Apoio.carregada(a).forEach { println(it.first) }
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/frota.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("tela gravada em target/frota.png")
        hub.parar()
    }
}
