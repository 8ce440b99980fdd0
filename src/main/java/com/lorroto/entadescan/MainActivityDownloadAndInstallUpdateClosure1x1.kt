package com.lorroto.entadescan

import android.app.ProgressDialog
import android.widget.Toast
import com.lorroto.entadescan.utils.UpdateManager
import kotlinx.coroutines.CoroutineScope

class MainActivityDownloadAndInstallUpdateClosure1x1(
    private val progressDialog: ProgressDialog,
    private val result: UpdateManager.DownloadResult,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        progressDialog.dismiss()
        if (result.success && result.apkFile != null) {
            activity.updateManager.installUpdate(result.apkFile!!)
        } else {
            Toast.makeText(activity, "Fehler: ${result.message}", Toast.LENGTH_LONG).show()
        }
    }
}
