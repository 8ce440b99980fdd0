package com.lorroto.entadescan

import android.widget.Toast
import com.lorroto.entadescan.models.AppConfig
import kotlinx.coroutines.CoroutineScope

internal class MainActivityProcessScanClosure1x2(
    private val printSuccess: Boolean,
    private val statusUpdateSuccess: Boolean,
    private val activity: MainActivity,
    private val sscc: String,
    private val config: AppConfig
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(activity) {
            when {
                printSuccess && statusUpdateSuccess -> {
                    // Both print and status update successful
                    Toast.makeText(
                        this,
                        "SSCC $sscc gescannt, gedruckt und Status aktualisiert!",
                        Toast.LENGTH_SHORT
                    ).show()
                    logger.logScanAction(sscc, true, "Scanned, printed and status updated successfully")
                    logger.logInfo("=== LABEL PRINT & STATUS UPDATE SUCCESS ===")
                }

                printSuccess && !statusUpdateSuccess -> {
                    // Print successful, status update saved locally
                    Toast.makeText(
                        this,
                        "SSCC $sscc gescannt und gedruckt. Status-Update gespeichert für später.",
                        Toast.LENGTH_SHORT
                    ).show()
                    logger.logScanAction(sscc, true, "Scanned, printed. Status update saved locally")
                    logger.logInfo("=== LABEL PRINT SUCCESS, STATUS UPDATE SAVED LOCALLY ===")
                }

                else -> {
                    // Print failed
                    Toast.makeText(
                        this,
                        getString(R.string.sscc_print_failed, sscc),
                        Toast.LENGTH_SHORT
                    ).show()
                    logger.logScanAction(sscc, true, "Scanned but print failed")
                    logger.logError("=== LABEL PRINT FAILED ===")
                    logger.logError("SSCC: $sscc")
                    logger.logError("Printer: ${config.printerIp}:${config.printerPort}")
                }
            }
        }
    }
}
