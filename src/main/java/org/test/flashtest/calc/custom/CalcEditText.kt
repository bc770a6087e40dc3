/*
 * An editable calculator display that re-wraps its whole expression after every text change,
 * inserting line breaks only just before an operator. This keeps an operator and the operand that
 * follows it together on one line. The usable width comes from onSizeChanged, or is read lazily
 * during wrapping, and is turned into a per-line character budget from the average digit width.
 * Because the stored text contains these inserted '\n' characters, the public helpers convert
 * positions and text to the break-free expression. The companion adds thousands separators to the
 * numbers inside an expression string.
 */
package org.test.flashtest.calc.custom

import android.content.Context
import android.graphics.Paint
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DecimalFormat
import java.util.StringTokenizer
import org.test.flashtest.calc.AutofitEditText
import org.test.flashtest.calc.CalcMain

class CalcEditText @JvmOverloads constructor(
    context: Context,
    attrs: android.util.AttributeSet? = null,
    defStyle: Int = android.R.attr.editTextStyle
) : AutofitEditText(context, attrs, defStyle) {

    /**
     * Guards afterTextChanged against re-entry, since wrapLines replaces the editable content and
     * would otherwise trigger the watcher again.
     */
    private var isUpdating = false
    /**
     * Content width in pixels without padding; null or non-positive means it is not known yet, and
     * wrapping is skipped.
     */
    private var availableWidth: Int? = null
    private var maxCharsPerLine = 0  // Will be calculated based on actual width


    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                if (!isUpdating && editable != null) {
                    isUpdating = true
                    wrapLines(editable)
                    isUpdating = false
                }
            }

        })
    }


    private fun updateMaxCharsPerLine(){
        availableWidth?.let { width ->
            if(width > 0){
                val paint = Paint().apply{
                    textSize = this@CalcEditText.textSize
                    typeface = this@CalcEditText.typeface
                }

                //average char width for numbers
                val sampleChars = "0123456789"
                // Mean width of one digit; e.g. if the ten digits measure 200px together, each
                // counts as 20px.
                val avgCharWidth = paint.measureText(sampleChars) / sampleChars.length
                // Leaves a 5% margin: with a 400px width and 20px digits, the budget is 380 / 20 =
                // 19 characters, never below 10.
                maxCharsPerLine = (width * 0.95f / avgCharWidth).toInt()

                // Ensure we have at least a minimum number of characters
                if (maxCharsPerLine < 10) maxCharsPerLine = 10
            }
        }
    }

    /**
     * Rebuilds the text from scratch with every existing break removed, so breaks never pile up
     * across edits.
     */
    private fun wrapLines(editable: Editable){
        //if width not available, try to get it
        if((availableWidth?:0) <= 0){
            // Before the first layout the width is 0, so nothing wraps until a real size is known.
            availableWidth = width - paddingLeft - paddingRight
            updateMaxCharsPerLine()
        }

        if((availableWidth?:0) > 0){
            val text = editable.toString()
            val delimiters = charArrayOf('+', '-', '×', '÷', '*', '/')

            if (text.isEmpty()) return
            if (maxCharsPerLine == 0) updateMaxCharsPerLine()

            val result = StringBuilder()
            var currentLineChars = 0
            val textWithoutLineBreaks = text.replace("\n", "")
            var i = 0

            while (i < textWithoutLineBreaks.length) {
                val char = textWithoutLineBreaks[i]

                if (char in delimiters) {
                    // Look ahead for next delimiter to determine number length
                    var nextDelimiterPos = i + 1
                    // Counts the operator plus the following non-operator characters; e.g. in
                    // "12+345" at the '+', numLength is 4 for "+345".
                    var numLength = 1

                    // Count the number's length (up to next operator)
                    while (nextDelimiterPos < textWithoutLineBreaks.length &&
                        textWithoutLineBreaks[nextDelimiterPos] !in delimiters
                    ) {
                        numLength++
                        nextDelimiterPos++
                    }

                    // If we're on a mixed line and this will cause overflow, wrap first
                    if (currentLineChars > 0 && currentLineChars + numLength > maxCharsPerLine) {
                        // Breaks only when the line already has content, so an operand group
                        // longer than maxCharsPerLine stays whole on its own line. With a budget
                        // of 10, a line holding 8 characters followed by "+345" (8 + 4 = 12) gets
                        // a '\n' before the '+'.
                        result.append('\n')
                        currentLineChars = 0
                    }

                    // Add the operator
                    result.append(char)
                    currentLineChars++
                } else {
                    // Not a delimiter, add the character
                    result.append(char)
                    currentLineChars++
                }

                i++
            }

            val newText = result.toString()

            if (text != newText) {
                val selectionStart = selectionStart
                // Maps the cursor into the new text: drop the old breaks before it, then add the
                // breaks newText holds before its first charsBeforeCursor non-break characters. E.g. an old
                // "12+3" with the cursor at 4 becomes "12\n+3", whose prefix "12\n+" holds one
                // break, so the cursor moves to 5.
                val textBeforeCursor = text.substring(0, minOf(selectionStart, text.length))
                var linesBeforeCursor = 0
                for (ch in textBeforeCursor) if (ch == '\n') linesBeforeCursor++

                val charsBeforeCursor = selectionStart - linesBeforeCursor
                var newLinesBeforeCursor = 0
                var charsSeen = 0
                for (ch in newText) {
                    if (charsSeen >= charsBeforeCursor) break
                    if (ch == '\n') newLinesBeforeCursor++ else charsSeen++
                }

                val newCursorPos = charsBeforeCursor + newLinesBeforeCursor

                // Replacing the whole content fires the watcher again; isUpdating makes that call
                // a no-op.
                editable.replace(0, editable.length, newText)

                // Clamps the cursor to the end of the new text.
                if (newCursorPos <= newText.length) {
                    setSelection(newCursorPos)
                } else {
                    setSelection(newText.length)
                }
            }
        }

    }

    /**
     * Converts an index in the break-free text to an index in the raw text by walking the raw text
     * and counting only non-break characters. For raw "12\n+3", index 3 returns 4, which is the
     * '3'. Any index at or past the clean length maps to the raw end.
     */
    fun toRawIndex(index: Int): Int {
        val raw = text.toString()
        if (index >= getTextWithoutLineBreaks().length) return raw.length

        var count = 0
        var i = 0
        while (count < index && i < raw.length) {
            if (raw[i] != '\n') count++
            i++
        }
        return i
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Every size change recomputes the width and the character budget, so the next wrap uses
        // the current size.
        availableWidth = w - paddingLeft - paddingRight
        updateMaxCharsPerLine()
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // The base class performs the clipboard action first, so the hooks below see the already
        // changed text.
        val oldValue = super.onTextContextMenuItem(id)
        when(id){
            android.R.id.cut-> onCut()
            android.R.id.copy -> onCopy()
            android.R.id.paste -> onPaste()
        }
        return oldValue
    }

    fun onCut(){
    }

    fun onCopy(){
    }

    /**
     * Right-aligns the parent if it is a LinearLayout. If the context is CalcMain, the full text
     * is passed to it, including any line breaks.
     */
    fun onPaste() {
        val layout = (parent as? LinearLayout)
        layout?.gravity = Gravity.RIGHT

        invalidate()

        val activity = context
        if (activity is CalcMain) {
            activity.onTextPasted(text.toString())
        }

    }

    fun getTextWithoutLineBreaks(): String {
        return text.toString().replace("\n", "")
    }

    fun getEditableWithoutLineBreaks(): Editable {
        val cleanText = getTextWithoutLineBreaks()
        return Editable.Factory.getInstance().newEditable(cleanText)
    }

    /**
     * Subtracts the breaks that lie before the selection start; e.g. raw "12\n+3" with the start
     * at 4 gives 3.
     */
    fun getSelectionStartWithoutLineBreaks(): Int {
        val raw = text.toString()
        val start = selectionStart
        var lines = 0
        for (i in 0 until minOf(start, raw.length)) {
            if (raw[i] == '\n') lines++
        }
        return start - lines
    }

    /**
     * Same conversion as for the start, applied to the selection end.
     */
    fun getSelectionEndWithoutLineBreaks(): Int {
        val raw = text.toString()
        val end = selectionEnd
        var lines = 0
        for (i in 0 until minOf(end, raw.length)) {
            if (raw[i] == '\n') lines++
        }
        return end - lines
    }

    companion object {
        @JvmField
        val decimalFormat = DecimalFormat("###,###,###,###.#########")

        /**
         * Splits on '.' and uses at most the first two tokens. A value ending in '.' yields a
         * single token, so the trailing-dot branch handles it: "1234." becomes "1,234.", and
         * "1234.5" becomes "1,234.5".
         */
        private fun addSeparators(value: String): String {
            // Split the number into integer and decimal parts
            var number = value
            var decimalPart = ""
            val st = StringTokenizer(number, ".")

            if (st.countTokens() > 1) {
                number = st.nextToken()
                decimalPart = st.nextToken()
            }

            var result = ""
            var lastIndex = number.length - 1

            // Keep a trailing decimal point
            if (number[number.length - 1] == '.') {
                lastIndex = number.length - 2
                result = "."
            }

            var numbersBeforeComma = 0

            for (i in lastIndex downTo 0) {
                // Walking right to left, a comma goes in front of every fourth digit, so "1234567"
                // becomes "1,234,567". Any non-digit resets the count.
                if (numbersBeforeComma == 3) {
                    result = ",$result"
                    numbersBeforeComma = 0
                }

                result = "${number[i]}$result"

                if (number[i] in '0'..'9') {
                    numbersBeforeComma++
                } else {
                    numbersBeforeComma = 0
                }
            }

            // Add the decimal part if it exists
            if (decimalPart.isNotEmpty()) {
                result += ".$decimalPart"
            }

            return result
        }

        @JvmStatic
        fun formatNumber(value: String): String {
            val result = StringBuilder()
            val currentNumber = StringBuilder()

            // Single-pass processing
            for (char in value) {
                if (char in '0'..'9' || char == '.') {
                    currentNumber.append(char)
                } else {
                    // Process any accumulated number
                    if (currentNumber.isNotEmpty()) {
                        result.append(addSeparators(currentNumber.toString()))
                        currentNumber.clear()
                    }
                    result.append(char)
                }
            }

            // Don't forget to process any remaining number at the end
            if (currentNumber.isNotEmpty()) {
                result.append(addSeparators(currentNumber.toString()))
            }

            return result.toString()
        }
    }
}
