/*
 * Lets the user enter the hub URL and token, prefilled from saved config, and checks them with
 * HubApi.testar before saving. Config is written only when the test callback returns a host; then
 * a short toast shows that host and the screen closes.
 */
package br.com.cytavo.rchub

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** Tela de config: URL + token. Testa a conexao antes de gravar. */
class SetupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        val edUrl = findViewById<EditText>(R.id.ed_url)
        val edToken = findViewById<EditText>(R.id.ed_token)
        val btn = findViewById<Button>(R.id.btn_testar)
        edUrl.setText(Cfg.baseUrl(this) ?: "")
        edToken.setText(Cfg.token(this) ?: "")

        val api = HubApi(this)
        btn.setOnClickListener {
            val url = edUrl.text.toString()
            val token = edToken.text.toString()
            // If either field is blank, the tap is ignored without any message.
            if (url.isBlank() || token.isBlank()) return@setOnClickListener
            // The button stays disabled until the callback runs, so repeated taps can't start
            // overlapping tests.
            btn.isEnabled = false
            api.testar(url, token) { host, erro ->
                btn.isEnabled = true
                if (host != null) {
                    Cfg.salvar(this, url, token)
                    Toast.makeText(this, getString(R.string.setup_ok, host), Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    // A null error text is shown as "?".
                    Toast.makeText(this, getString(R.string.setup_falha, erro ?: "?"), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
