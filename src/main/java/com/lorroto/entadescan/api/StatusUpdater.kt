/*
 * Sends shipment status updates through ApiService and keeps those that can't go out in a JSON
 * array file in the app's files directory, replaying them later. Settings come from ConfigManager
 * at construction and again on each updateApiConfig call. That call drops the cached token, so
 * ensureValidToken logs in with the new credentials before the next send. Each read-modify-write
 * of the queue file runs under one companion-level lock shared by all instances in the process.
 * sendPendingUpdates sends outside that lock and then rereads the file, so entries saved during a
 * sync are kept.
 */
package com.lorroto.entadescan.api

import android.content.Context
import android.net.ConnectivityManager
import com.lorroto.entadescan.config.ConfigManager
import com.lorroto.entadescan.models.ShipmentStatus
import com.lorroto.entadescan.models.SsccCurrentUpdate
import com.lorroto.entadescan.models.StatusUpdateRequest
import com.lorroto.entadescan.utils.AppLogger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends SSCC status updates to the status web API.
 * Updates that can't be sent are kept in a local file and synchronised later.
 */
class StatusUpdater(private val context: Context, val logger: AppLogger?) {

    companion object {
        private const val PENDING_UPDATES_FILE = "pending_status_updates.json"
        private val pendingLock = Any() // One file for all instances
    }

    /**
     * Null when ApiClient rejected the base URL; then login returns false and syncing reports
     * every entry as unsent.
     */
    var apiService: ApiService? = null
        private set
    /**
     * Cached bearer token, reused for each request until updateApiConfig resets it to null.
     */
    var accessToken: String? = null
        private set
    var apiKey: String = ""
        private set
    private var username = ""
    private var password = ""

    /**
     * The queue file; when it is absent, nothing is pending.
     */
    private val pendingFile = File(context.filesDir, PENDING_UPDATES_FILE)

    /**
     * Outcome of a manual sync; success is true exactly when failedCount is 0, which includes an
     * empty queue.
     */
    data class SyncResult(
        val success: Boolean,
        val message: String,
        val totalCount: Int,
        val sentCount: Int,
        val failedCount: Int
    )

    /**
     * This block must stay below the property initializers above. Kotlin runs them in declaration
     * order, so if it came first their defaults would overwrite what updateApiConfig sets.
     */
    init {
        // Every screen's updater starts with the saved status API settings
        val config = ConfigManager(context).loadConfig()
        updateApiConfig(config.statusBaseUrl, config.statusUsername, config.statusPassword, config.statusApiKey)
    }

    /**
     * Replaces credentials and service together. Only IllegalArgumentException from
     * createApiService is caught; it leaves apiService null and logs the URL.
     */
    fun updateApiConfig(baseUrl: String, username: String, password: String, apiKey: String) {
        this.username = username
        this.password = password
        this.apiKey = apiKey
        accessToken = null
        apiService = try {
            ApiClient.createApiService(baseUrl)
        } catch (e: IllegalArgumentException) {
            logger?.logWarning("Status API URL not usable: '$baseUrl' (${e.message})")
            null
        }
    }

    /**
     * Runs on Dispatchers.IO with the arguments and this updater handed to
     * StatusUpdaterSendStatusUpdateClosure2, whose Boolean is the result.
     */
    suspend fun sendStatusUpdate(
        sscc: String,
        status: ShipmentStatus,
        message: String,
        update: String
    ): Boolean = withContext(
        Dispatchers.IO,
        StatusUpdaterSendStatusUpdateClosure2(status, this, sscc, message, update)
    )

    /**
     * True only when the system reports an active network that is connected; having no network
     * gives false rather than an exception.
     */
    fun isOnline(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Logs in to the status API unless a token is kept already
     */
    suspend fun ensureValidToken(): Boolean {
        // A kept token is returned without checking it against the server.
        if (accessToken != null) return true
        val service = apiService ?: return false
        return try {
            // The organization is read from the saved config at each login, not from
            // updateApiConfig's arguments, and is sent as its string form.
            val organization = ConfigManager(context).loadConfig().organization
            val response = service.login(username, password, organization.toString())
            // A failed HTTP response or a body without a token leaves accessToken null, so the
            // method logs the status code and returns false.
            accessToken = response.body()?.accessToken
            if (accessToken == null) {
                logger?.logError("Status API login failed: ${response.code()}")
            }
            accessToken != null
        } catch (e: Exception) {
            logger?.logError("Status API login failed: ${e.message}")
            false
        }
    }

    /**
     * Local time to the second, with no zone offset. A new formatter is made on each call because
     * SimpleDateFormat must not be shared between threads.
     */
    fun getCurrentTimestamp(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMAN).format(Date())

    fun saveUpdateLocally(
        ssccCode: String,
        nveStatusCode: Int,
        vreTransPkpoRono: Int,
        comment: String,
        scanLocation: String
    ) {
        // These keys are the ones sendPendingUpdate reads back, so both places must change
        // together.
        val update = JSONObject()
            .put("ssccCode", ssccCode)
            .put("nveStatusCode", nveStatusCode)
            .put("vreTransPkpoRono", vreTransPkpoRono)
            .put("statusTime", getCurrentTimestamp())
            .put("comment", comment)
            .put("scanLocation", scanLocation)
        // Loading and saving under the shared lock keeps two concurrent saves from each writing a
        // list that lacks the other's entry. If the file can't be parsed, loading yields an empty
        // list and the file is rewritten holding only this update.
        synchronized(pendingLock) {
            savePendingUpdates(loadPendingUpdates() + update)
        }
        logger?.logInfo("Status update for $ssccCode saved locally")
    }

    /**
     * Counts the parsed entries; gives 0 when the file is missing or unreadable.
     */
    fun getPendingUpdatesCount(): Int = loadPendingUpdates().size

    fun clearPendingUpdates(): Boolean = synchronized(pendingLock) {
        // True when nothing is left on disk, either because the file was already absent or because
        // it was deleted.
        !pendingFile.exists() || pendingFile.delete()
    }

    /**
     * Sends the pending updates; returns how many were sent
     */
    suspend fun syncPendingUpdates(): Int = sendPendingUpdates().second

    suspend fun manuallySyncPendingUpdates(): SyncResult {
        // Example: 3 pending with 2 accepted gives (3, 2), failedCount 1, the message "2 von 3
        // Updates gesendet" and success false. An empty queue gives (0, 0) and success true.
        val (totalCount, sentCount) = sendPendingUpdates()
        val failedCount = totalCount - sentCount
        val message = when {
            totalCount == 0 -> "Keine ausstehenden Updates vorhanden"
            failedCount == 0 -> "Alle $sentCount Updates gesendet"
            else -> "$sentCount von $totalCount Updates gesendet"
        }
        return SyncResult(failedCount == 0, message, totalCount, sentCount, failedCount)
    }

    /**
     * Sends each pending update and drops those the API accepted; returns (total, sent)
     */
    private suspend fun sendPendingUpdates(): Pair<Int, Int> {
        val pending = loadPendingUpdates()
        val service = apiService
        // In each of these cases every entry counts as unsent and the file is left untouched: an
        // empty queue, an unusable URL, no connection or a failed login.
        if (pending.isEmpty() || service == null || !isOnline() || !ensureValidToken()) {
            return Pair(pending.size, 0)
        }
        // Entries are sent one at a time in stored order, and accepted ones are remembered by
        // their JSON text.
        val sent = pending.filter { sendPendingUpdate(service, it) }.map { it.toString() }.toSet()
        synchronized(pendingLock) {
            // The file is reread rather than reusing pending, so updates saved while sending
            // survive. Only texts found in sent are removed, so identical entries are removed
            // together once any of them was accepted.
            savePendingUpdates(loadPendingUpdates().filterNot { it.toString() in sent })
        }
        logger?.logInfo("Pending status updates: ${sent.size} of ${pending.size} sent")
        return Pair(pending.size, sent.size)
    }

    private suspend fun sendPendingUpdate(service: ApiService, update: JSONObject): Boolean {
        val ssccCode = update.getString("ssccCode")
        return try {
            // The stored keys map onto the request fields: nveStatusCode becomes nVEStatusNumber
            // and vreTransPkpoRono becomes transportstatusnumber.
            val ssccUpdate = SsccCurrentUpdate(
                code = ssccCode,
                nVEStatusNumber = update.getInt("nveStatusCode"),
                transportstatusnumber = update.getInt("vreTransPkpoRono"),
                statusTime = update.getString("statusTime"),
                comment = update.getString("comment"),
                scanLocation = update.getString("scanLocation")
            )
            // Single quotes in the code are doubled inside the quoted filter literal, so AB'C is
            // sent as 'AB''C'. Any exception, including a missing field, returns false and keeps
            // the entry pending.
            val response = service.updateSsccStatus(
                filter = "170002 eq '${ssccCode.replace("'", "''")}'",
                authorization = "Bearer $accessToken",
                apiKey = apiKey,
                request = StatusUpdateRequest(listOf(ssccUpdate))
            )
            if (!response.isSuccessful) {
                logger?.logError("Pending update for $ssccCode failed: HTTP ${response.code()}")
            }
            response.isSuccessful
        } catch (e: Exception) {
            logger?.logError("Pending update for $ssccCode failed: ${e.message}")
            false
        }
    }

    private fun loadPendingUpdates(): List<JSONObject> {
        // A missing file means an empty queue. A parse error or a non-object element is logged and
        // also yields an empty list.
        if (!pendingFile.exists()) return emptyList()
        return try {
            val json = JSONArray(pendingFile.readText())
            (0 until json.length()).map { json.getJSONObject(it) }
        } catch (e: Exception) {
            logger?.logError("Pending updates not readable: ${e.message}")
            emptyList()
        }
    }

    private fun savePendingUpdates(updates: List<JSONObject>) {
        // Overwrites the whole file; both callers in this class hold pendingLock. An empty list
        // writes [].
        pendingFile.writeText(JSONArray(updates).toString())
    }
}
