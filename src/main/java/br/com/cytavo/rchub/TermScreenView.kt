/*
 * Keeps the last screen from the hub in linhas, cx and cy and repaints from them in onDraw;
 * aplicarScreen replaces that state and asks for a redraw. The grid size comes from the view size,
 * the paddings and the font cell, and is recomputed on every resize and font change. The listener
 * hears of it through aoMudarGrade only when it changes. Soft keyboard text, hardware keys and
 * outside callers reach the listener through enviar, and input is dropped while no listener is
 * set. An armed Ctrl is cleared by the next non-empty typed text, which then runs aoCtrlConsumido.
 */
package br.com.cytavo.rchub

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.InputType
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * Tela do terminal: desenha a mensagem "screen" do hub (uma string por linha + cursor) em fonte
 * monoespaçada, calcula a grade de colunas x linhas que cabe na view e manda a digitação do
 * teclado (e da barra de teclas, via [enviar]) pro [listener].
 */
class TermScreenView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * aoDigitar gets raw bytes for the terminal (CR for Enter, 0x7f for delete, control codes);
     * aoMudarGrade gets the columns and rows that fit.
     */
    interface Listener {
        fun aoDigitar(data: String)
        fun aoMudarGrade(cols: Int, rows: Int)
    }

    var listener: Listener? = null

    /** Armado pela tecla Ctrl: a próxima letra digitada sai como caractere de controle. */
    var ctrlArmado = false
    /**
     * Runs only after an armed Ctrl has been applied to typed text, so the owner can show that
     * Ctrl is off again.
     */
    var aoCtrlConsumido: (() -> Unit)? = null

    private val texto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.MONOSPACE
        color = ContextCompat.getColor(context, R.color.text_primary)
    }
    private val cursor = Paint().apply { color = ContextCompat.getColor(context, R.color.accent) }

    /**
     * Starts at 13 sp in pixels. The setter clamps to at least 8 px, so 5f becomes 8f, and then
     * resizes the paint, recomputes the grid (which may notify the listener) and redraws.
     */
    var fontPx: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics)
        set(v) {
            field = v.coerceAtLeast(8f)
            texto.textSize = field
            recalcularGrade()
            invalidate()
        }

    private var linhas: List<String> = emptyList()
    private var cx = 0
    private var cy = 0
    private var cols = 0
    private var rows = 0

    init {
        // The property initializer does not run the setter, so the paint gets the starting size
        // here.
        texto.textSize = fontPx
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun aplicarScreen(m: JSONObject) {
        val a = m.optJSONArray("lines")
        // A message without "lines" clears the screen; each array entry becomes one row drawn as
        // is, with no cutting to cols.
        linhas = if (a == null) emptyList() else List(a.length()) { a.optString(it) }
        // A missing cx or cy gives 0, so the cursor goes to the top-left cell.
        cx = m.optInt("cx")
        cy = m.optInt("cy")
        invalidate()
    }

    fun enviar(s: String) {
        listener?.aoDigitar(s)
    }

    /**
     * Monospace glyphs share one advance width, so the width of "M" serves as the cell width for
     * every column.
     */
    private fun larguraCelula() = texto.measureText("M")
    private fun alturaCelula() = texto.fontSpacing

    private fun recalcularGrade() {
        // Before layout the size is 0 and nothing is computed; onSizeChanged calls this again once
        // the view has a size.
        if (width <= 0 || height <= 0) return
        // Example: 800 px of width with no padding and 10 px cells gives 80 columns; any view
        // narrower than one cell still gives 1.
        val c = maxOf(1, ((width - paddingLeft - paddingRight) / larguraCelula()).toInt())
        val r = maxOf(1, ((height - paddingTop - paddingBottom) / alturaCelula()).toInt())
        // An unchanged grid sends nothing, so a font change that keeps the same fit makes no extra
        // resize.
        if (c == cols && r == rows) return
        cols = c
        rows = r
        listener?.aoMudarGrade(c, r)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        recalcularGrade()
    }

    override fun onDraw(canvas: Canvas) {
        val cw = larguraCelula()
        val ch = alturaCelula()
        val x0 = paddingLeft.toFloat()
        val y0 = paddingTop.toFloat()
        // The cursor cell is filled first so the text of that cell is drawn over it.
        canvas.drawRect(x0 + cx * cw, y0 + cy * ch, x0 + (cx + 1) * cw, y0 + (cy + 1) * ch, cursor)
        // drawText takes a baseline; ascent is negative, so subtracting it puts the top of row i
        // at y0 + i * ch.
        linhas.forEachIndexed { i, l -> canvas.drawText(l, x0, y0 + i * ch - texto.ascent(), texto) }
    }

    /* ───────── digitação ───────── */

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the lift of a touch focuses the view and asks for the keyboard. Returning true for
        // every event, including the down, keeps the rest of the gesture coming to this view.
        if (event.action == MotionEvent.ACTION_UP) {
            requestFocus()
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
        }
        return true
    }

    /**
     * Tells the input method framework that this view takes text, so showSoftInput can open a
     * keyboard for it.
     */
    override fun onCheckIsTextEditor() = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        // TYPE_NULL declares that no editable text is behind the view, so keyboards may send key
        // events instead, which land in onKeyDown.
        outAttrs.inputType = InputType.TYPE_NULL
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
        // Committed text is not stored in the connection's buffer; it goes through digitar, so the
        // Ctrl rule applies to soft keyboard input too.
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                digitar(text.toString())
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                repeat(beforeLength) { enviar("\u007f") }
                return true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_ENTER -> enviar("\r")
            KeyEvent.KEYCODE_DEL -> enviar("\u007f")
            else -> {
                val u = event.unicodeChar
                // Keys with no character, such as arrows, fall to the default handling and its
                // result is returned.
                if (u == 0) return super.onKeyDown(keyCode, event)
                digitar(String(Character.toChars(u)))
            }
        }
        return true
    }

    private fun digitar(s: String) {
        // Empty text returns here, before the Ctrl state is read, so an empty commit leaves Ctrl
        // armed.
        if (s.isEmpty()) return
        if (!ctrlArmado) {
            // Newlines from the keyboard become CR, the same byte the Enter key sends.
            enviar(s.replace("\n", "\r"))
            return
        }
        ctrlArmado = false
        val c = s[0].lowercaseChar()
        enviar((if (c in 'a'..'z') (c - 'a' + 1).toChar().toString() else s.take(1)) + s.drop(1))
        aoCtrlConsumido?.invoke()
    }
}
