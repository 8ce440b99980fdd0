/*
 * Sends one shipment status change for a single SSCC code to the server as a suspendable callable
 * that returns whether the server accepted it. The ShipmentStatus is first turned into a pair of
 * numeric codes, and both logging and every later step use that pair. Connectivity, token and
 * service are checked in that order before any request is built. Every path that returns false
 * first hands the same values to updater.saveUpdateLocally, so no update is dropped.
 */
package com.lorroto.entadescan.api

import com.lorroto.entadescan.models.ShipmentStatus
import com.lorroto.entadescan.models.SsccCurrentUpdate
import com.lorroto.entadescan.models.StatusUpdateRequest
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Führt das Status-Update auf dem Server aus
 */
internal class StatusUpdaterSendStatusUpdateClosure2(
    private val shipmentStatus: ShipmentStatus,
    private val updater: StatusUpdater,
    private val ssccCode: String,
    private val comment: String,
    private val scanLocation: String
) : suspend (CoroutineScope) -> Boolean {

    /**
     * The result is true only when the HTTP response is successful. Offline, token failure, a
     * missing service, an error response and an exception all save the update locally and return
     * false.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // Map shipment status to NVE status codes
        val (nveStatusCode, vreTransPkpoRono) = when (shipmentStatus) {
            // For example, DAMAGED yields nveStatusCode 23 and vreTransPkpoRono 25. Any status not
            // listed falls to the pair (1, 0).
            ShipmentStatus.RECEIVED -> Pair(13, 29)
            ShipmentStatus.DAMAGED -> Pair(23, 25)
            ShipmentStatus.MISSING -> Pair(22, 26)
            else -> Pair(1, 0)
        }

        updater.logger?.logInfo("=== STATUS UPDATE START ===")
        updater.logger?.logInfo("SSCC: $ssccCode, Status: $shipmentStatus")
        updater.logger?.logInfo("NVE Status: $nveStatusCode, Transport Status: $vreTransPkpoRono")

        // Check internet
        if (!updater.isOnline()) {
            updater.logger?.logWarning("No internet connection - saving update locally")
            // The stored entry holds the mapped codes, not the ShipmentStatus itself.
            updater.saveUpdateLocally(ssccCode, nveStatusCode, vreTransPkpoRono, comment, scanLocation)
            return false
        }

        // Ensure valid token
        if (!updater.ensureValidToken()) {
            updater.logger?.logError("Failed to get valid access token")
            updater.saveUpdateLocally(ssccCode, nveStatusCode, vreTransPkpoRono, comment, scanLocation)
            return false
        }

        // Copying the property into a local val lets the null check smart-cast service for the
        // call below.
        val service = updater.apiService
        if (service == null) {
            updater.logger?.logError("API Service not initialized")
            updater.saveUpdateLocally(ssccCode, nveStatusCode, vreTransPkpoRono, comment, scanLocation)
            return false
        }

        try {
            // Build request
            val timestamp = updater.getCurrentTimestamp()
            // Only the request truncates the comment. The locally saved copies receive the full,
            // untruncated comment.
            val ssccUpdate = SsccCurrentUpdate(
                code = ssccCode,
                nVEStatusNumber = nveStatusCode,
                transportstatusnumber = vreTransPkpoRono,
                statusTime = timestamp,
                comment = comment.take(200), // MaxLength: 200
                scanLocation = scanLocation,
                actionAttribute = "update"
            )
            val request = StatusUpdateRequest(listOf(ssccUpdate))

            // Filter; single quotes are doubled so the code stays inside the string literal
            val filter = "170002 eq '${ssccCode.replace("'", "''")}'"

            // Make API call
            val authHeader = "Bearer ${updater.accessToken}"
            // The access token is read here, after ensureValidToken succeeded.
            val response = service.updateSsccStatus(
                filter = filter,
                authorization = authHeader,
                apiKey = updater.apiKey,
                request = request
            )

            if (response.isSuccessful) {
                updater.logger?.logInfo("=== STATUS UPDATE SUCCESS ===")
                updater.logger?.logInfo("SSCC $ssccCode updated to NVE:$nveStatusCode, Transport:$vreTransPkpoRono")
                return true
            } else {
                updater.logger?.logError("=== STATUS UPDATE FAILED ===")
                updater.logger?.logError("HTTP ${response.code()}: ${response.message()}")
                // The error body is read once and logged only when it is non-null.
                val errorBody = response.errorBody()?.string()
                errorBody?.let { updater.logger?.logError("Response: $it") }

                updater.saveUpdateLocally(ssccCode, nveStatusCode, vreTransPkpoRono, comment, scanLocation)
                return false
            }

        } catch (e: Exception) {
            updater.logger?.logError("=== STATUS UPDATE EXCEPTION ===")
            updater.logger?.logError("Exception: ${e.message}")
            updater.logger?.logError("Stacktrace: ${e.stackTraceToString()}")

            // Catching Exception also catches CancellationException, so a cancelled call still
            // stores the update before the rethrow below.
            updater.saveUpdateLocally(ssccCode, nveStatusCode, vreTransPkpoRono, comment, scanLocation)
            if (e is CancellationException) throw e // Kept for the next sync; the cancellation goes on
            return false
        }
    }
}
