package com.renroria.authentication.utils

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.EditText

/**
 * Makes the one-character code fields behave as one input: a typed character moves the focus to
 * the next field, and delete in an empty field moves back to the previous one and clears it. The
 * fields are taken in list order.
 */
class SMSCodeVerificationInputImplementation(private val codeInput: ArrayList<EditText>) {

    init {
        codeInput.forEachIndexed { index, field ->
            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Clearing a field also fires this, but focus moves forward only when the
                    // field now holds text. The last field keeps the focus.
                    if (!s.isNullOrEmpty() && index < codeInput.size - 1) {
                        codeInput[index + 1].requestFocus()
                    }
                }
            })

            // Delete in a non-empty field is left to the EditText. Acting only on ACTION_DOWN
            // makes one key press step back once, and returning true consumes the key.
            field.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN
                        && field.text.isEmpty() && index > 0) {
                    val previous = codeInput[index - 1]
                    // Clearing fires the previous field's watcher with empty text, which does not
                    // move the focus forward again.
                    previous.text.clear()
                    previous.requestFocus()
                    true
                } else {
                    false
                }
            }
        }
    }
}
