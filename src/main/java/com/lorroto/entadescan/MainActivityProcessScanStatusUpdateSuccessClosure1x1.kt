package com.lorroto.entadescan

import com.lorroto.entadescan.models.ShipmentStatus
import kotlinx.coroutines.CoroutineScope

internal class MainActivityProcessScanStatusUpdateSuccessClosure1x1(
    private val activity: MainActivity,
    private val sscc: String
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = activity.statusUpdater.sendStatusUpdate(
        sscc = sscc,
        status = ShipmentStatus.RECEIVED,
        message = "Automatisch gesetzt nach Scan",
        update = "Entladescan App"
    )
}
