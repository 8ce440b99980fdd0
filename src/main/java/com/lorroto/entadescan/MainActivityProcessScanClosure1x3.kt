package com.lorroto.entadescan

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class MainActivityProcessScanClosure1x3(
    private val activity: MainActivity,
    private val sscc: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(
            activity,
            activity.getString(R.string.sscc_print_failed, sscc),
            Toast.LENGTH_SHORT
        ).show()
    }
}
