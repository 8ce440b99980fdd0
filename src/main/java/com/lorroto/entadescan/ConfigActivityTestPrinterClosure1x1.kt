package com.lorroto.entadescan

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class ConfigActivityTestPrinterClosure1x1(
    private val success: Boolean,
    private val activity: ConfigActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (success) {
            Toast.makeText(activity, "Drucker-Test erfolgreich!", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(activity, "Drucker-Test fehlgeschlagen! Prüfen Sie IP und Port.", Toast.LENGTH_LONG).show()
        }
    }
}
