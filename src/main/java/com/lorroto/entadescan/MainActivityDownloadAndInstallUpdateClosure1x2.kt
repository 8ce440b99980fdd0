package com.lorroto.entadescan

import android.app.ProgressDialog
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class MainActivityDownloadAndInstallUpdateClosure1x2(
    private val progressDialog: ProgressDialog,
    private val activity: MainActivity,
    private val e: Exception
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        progressDialog.dismiss()
        Toast.makeText(activity, "Fehler beim Download: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
