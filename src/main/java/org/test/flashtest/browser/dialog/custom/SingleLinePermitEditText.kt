/*
 * An EditText that removes every line break after each change, so typed Enter keys and pasted
 * multi-line text end up on one line; pasting "a\nb", for example, leaves "ab".
 */
package org.test.flashtest.browser.dialog.custom

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.dalvero.myedit.R
import org.test.flashtest.util.LogUtil

class SingleLinePermitEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    /**
     * Set while the listener rewrites the text: the replace call fires afterTextChanged again, and
     * this flag makes that nested call return without work.
     */
    var isRemoving = false

    init {
        this.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Strips line breaks so the text stays on one line
            override fun afterTextChanged(s: Editable?) {
                val editable = s
                if (!this@SingleLinePermitEditText.isRemoving) {
                    if (editable == null || !editable.contains('\n')) {
                        return
                    }
                    try {
                        this@SingleLinePermitEditText.isRemoving = true
                        // The whole content is replaced in place, so the cursor and spans are
                        // adjusted by the Editable rather than rebuilt here.
                        editable.replace(0, editable.length, editable.toString().replace("\n", ""))
                    } catch (e: Throwable) {
                        LogUtil.e(e)
                    }
                    // Cleared on both paths, because a throwing replace is only logged and
                    // execution falls through to here.
                    this@SingleLinePermitEditText.isRemoving = false
                }
            }
        })
    }
}
