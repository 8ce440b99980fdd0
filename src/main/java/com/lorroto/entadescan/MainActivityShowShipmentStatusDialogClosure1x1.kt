package com.lorroto.entadescan

import android.widget.Toast
import com.lorroto.entadescan.models.ShipmentItem
import com.lorroto.entadescan.models.ShipmentStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sendet Status-Update an API, aktualisiert lokale Daten und zeigt Toast an.
 */
internal class MainActivityShowShipmentStatusDialogClosure1x1(
    private val activity: MainActivity,
    private val shipment: ShipmentItem,
    private val newStatus: ShipmentStatus
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val apiUpdateSuccess = withContext(Dispatchers.IO) {
            activity.statusUpdater.sendStatusUpdate(
                sscc = shipment.externalNumber,
                status = newStatus,
                message = "Status manuell geändert in App",
                update = "Entladescan App - Manual"
            )
        }
        activity.updateShipmentStatus(shipment.externalNumber, newStatus)
        withContext(Dispatchers.Main) {
            activity.showStatusToast(newStatus, apiUpdateSuccess)
        }
    }
}

private fun MainActivity.showStatusToast(newStatus: ShipmentStatus, apiUpdateSuccess: Boolean) {
    val statusText = when (newStatus) {
        ShipmentStatus.RECEIVED -> "Angekommen"
        ShipmentStatus.DAMAGED -> "Beschädigt"
        ShipmentStatus.MISSING -> "Fehlend"
        else -> "Pending"
    }
    val message = if (apiUpdateSuccess) "Status geändert zu: $statusText"
    else "Status geändert zu: $statusText (wird später synchronisiert)"
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
