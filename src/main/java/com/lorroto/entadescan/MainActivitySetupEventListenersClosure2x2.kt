package com.lorroto.entadescan

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class MainActivitySetupEventListenersClosure2x2 internal constructor(
    private val text: EditText,
    private val activity: MainActivity
) : TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
    }

    override fun afterTextChanged(s: Editable?) {
        // Process scanner input automatically when Enter/newline is detected
        val text = s?.toString() ?: ""
        if (text.endsWith("\n") || text.endsWith("\r")) {
            val cleanedText = text.trim()
            if (cleanedText.isNotEmpty()) {
                // Update the text to remove the newline and process
                this.text.setText(cleanedText)
                this.text.post {
                    activity.processScan()
                }
            }
        }
    }
}
