/*
 * Looks up the update feed, fetches the announced APK and hands it to the system installer. The
 * calls chain by type: checkForUpdates returns an UpdateInfo only for a newer versionCode,
 * downloadUpdate turns that UpdateInfo into a DownloadResult holding the saved file, and
 * installUpdate takes that file. The first two share one OkHttpClient and block on the network.
 * They turn every failure into null or a failed result instead of throwing.
 */
package com.lorroto.entadescan.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.lorroto.entadescan.config.ConfigManager
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks the update feed for a newer app version, downloads and installs it
 */
class UpdateManager(private val context: Context) {

    companion object {
        /**
         * A fixed name, so each download overwrites the APK left by the previous one.
         */
        private const val APK_FILE_NAME = "entladescan-update.apk"
    }

    private val logger = AppLogger(context)
    private val client = OkHttpClient()

    /**
     * The update feed's JSON
     */
    data class UpdateInfo(
        @SerializedName("versionCode")
        val versionCode: Int = 0,

        @SerializedName("versionName")
        val versionName: String = "",

        @SerializedName("apkUrl")
        val apkUrl: String = "",

        @SerializedName("changelog")
        val changelog: String = "",

        @SerializedName("isRequired")
        val isRequired: Boolean = false
    )

    data class DownloadResult(
        val success: Boolean,
        val apkFile: File?,
        val message: String
    )

    /**
     * Returns the newest version when it is newer than the installed one, else null
     */
    fun checkForUpdates(): UpdateInfo? {
        // Read from the saved settings at each check, so a changed URL takes effect without a new
        // UpdateManager.
        val url = ConfigManager(context).loadConfig().updateCheckUrl
        return try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    logger.logWarning("Update check failed: HTTP ${response.code}")
                    // Leaves checkForUpdates directly, while use still closes the response.
                    return null
                }
                val info = Gson().fromJson(response.body!!.string(), UpdateInfo::class.java)
                val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                logger.logInfo("Update check: installed $installed, available ${info.versionCode}")
                // Only a strictly higher code counts: feed 1 against installed 1 gives null.
                if (info.versionCode > installed) info else null
            }
        } catch (e: Exception) {
            // Any failure, network or parsing, yields the same null as having no update.
            logger.logError("Update check failed: ${e.message}")
            null
        }
    }

    fun downloadUpdate(info: UpdateInfo): DownloadResult {
        return try {
            client.newCall(Request.Builder().url(info.apkUrl).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    return DownloadResult(false, null, "Download fehlgeschlagen: HTTP ${response.code}")
                }
                val apkFile = File(context.getExternalFilesDir(null), APK_FILE_NAME)
                // Streams the body straight to disk, replacing any earlier file of that name.
                apkFile.outputStream().use { response.body!!.byteStream().copyTo(it) }
                logger.logInfo("Update ${info.versionName} downloaded: ${apkFile.length()} bytes")
                DownloadResult(true, apkFile, "Update heruntergeladen")
            }
        } catch (e: Exception) {
            logger.logError("Update download failed: ${e.message}", e)
            DownloadResult(false, null, "Download fehlgeschlagen: ${e.message}")
        }
    }

    fun installUpdate(apkFile: File) {
        // The authority must match the app's FileProvider declaration; a file outside its
        // configured paths makes this throw, and nothing here catches it.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Read permission lets the installer open the content URI, and a new task is needed
            // when context is not an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
