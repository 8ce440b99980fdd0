/*
 * Frees storage when internal free space falls below a fixed threshold. checkAndCleanupStorage
 * measures free space with StatFs and only then runs performCleanup. That method runs four steps
 * in a fixed order: it trims the log file, deletes crash reports beyond the newest five, cuts the
 * pending-update JSON to its last 500 entries and deletes cache files older than seven days. Each
 * step catches its own exceptions and returns whole megabytes freed, which are summed into a
 * CleanupResult.
 */
package com.lorroto.entadescan.utils

import android.content.Context
import android.os.StatFs
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class StorageManager(private val context: Context) {

    companion object {
        private const val TAG = "StorageManager"
        /**
         * Cleanup starts only when free space is strictly below this, so exactly 50 MB triggers
         * nothing.
         */
        private const val MIN_FREE_SPACE_MB = 50 // 50 MB minimum
        private const val MAX_PENDING_UPDATES = 500 // Max pending updates
        /**
         * Serves both as the size that triggers trimming and as the base for how many log lines
         * are kept.
         */
        private const val MAX_LOG_SIZE_MB = 5 // Max 5 MB per log file
    }

    private val logger = AppLogger(context)

    /**
     * Prüfe und bereinige Speicher bei Bedarf
     */
    fun checkAndCleanupStorage(): CleanupResult {
        val availableSpace = getAvailableSpaceMB()

        if (availableSpace < MIN_FREE_SPACE_MB) {
            Log.w(TAG, "Low storage space: ${availableSpace}MB, starting cleanup")
            return performCleanup()
        }

        return CleanupResult(
            cleaned = false,
            freedSpaceMB = 0,
            message = "Ausreichend Speicherplatz verfügbar"
        )
    }

    /**
     * Führe Bereinigung durch
     */
    private fun performCleanup(): CleanupResult {
        var freedSpace = 0L

        // Every step catches its own errors, so this catch mostly covers the logger call, and
        // freedSpace then holds the sum reached so far.
        try {
            // 1. Bereinige alte Logs
            freedSpace += cleanupOldLogs()

            // 2. Bereinige alte Crash Reports
            freedSpace += cleanupCrashReports()

            // 3. Bereinige alte Pending Updates (behalte nur letzte N)
            freedSpace += cleanupPendingUpdates()

            // 4. Bereinige Temp Files
            freedSpace += cleanupTempFiles()

            logger.logInfo("Storage cleanup completed, freed ${freedSpace}MB")

            return CleanupResult(
                cleaned = true,
                freedSpaceMB = freedSpace,
                message = "Bereinigung abgeschlossen: ${freedSpace}MB freigegeben"
            )

        } catch (e: Exception) {
            Log.e(TAG, "Error during cleanup", e)
            return CleanupResult(
                cleaned = false,
                freedSpaceMB = freedSpace,
                message = "Fehler bei Bereinigung: ${e.message}"
            )
        }
    }

    /**
     * Bereinige alte Log-Dateien
     */
    private fun cleanupOldLogs(): Long {
        var freedSpace = 0L

        try {
            val logFile = File(context.getExternalFilesDir(null), "tour_scanner.log")
            val backupFile = File(context.getExternalFilesDir(null), "tour_scanner.log.backup")

            // Lösche große Log-Files
            if (logFile.exists() && logFile.length() > MAX_LOG_SIZE_MB * 1024 * 1024) {
                val originalSize = logFile.length()

                // Behalte nur letzte 4MB (bei ca. 200 Bytes pro Zeile)
                val content = logFile.readLines()
                // Keeps a line count, not a byte size: 5*1024*1024 = 5242880, times 80 over 100
                // gives 4194304, divided by 200 keeps the last 20971 lines. Lines longer than 200
                // bytes leave the file above 4 MB.
                val trimmedContent = content.takeLast(MAX_LOG_SIZE_MB * 1024 * 1024 * 80 / 100 / 200) // ~4MB
                // Joining with newline drops the final line break, and the whole file is rewritten
                // in place.
                logFile.writeText(trimmedContent.joinToString("\n"))

                // Integer division per step, so trimming less than 1 MB reports 0.
                freedSpace += (originalSize - logFile.length()) / 1024 / 1024
            }

            // Lösche große Backup-Files
            if (backupFile.exists() && backupFile.length() > MAX_LOG_SIZE_MB * 1024 * 1024) {
                // The size is read before deleting because length() returns 0 afterwards.
                freedSpace += backupFile.length() / 1024 / 1024
                backupFile.delete()
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up logs", e)
        }

        return freedSpace
    }

    /**
     * Bereinige alte Crash Reports (behalte nur letzte 5)
     */
    private fun cleanupCrashReports(): Long {
        var freedSpace = 0L

        try {
            val crashDir = File(context.filesDir, "crash_reports")

            if (crashDir.exists()) {
                // listFiles returns null if the path is not a readable directory, giving an empty
                // list; ascending sort puts the oldest first, so take removes those and the newest
                // five remain.
                val crashFiles = crashDir.listFiles()?.sortedBy { it.lastModified() } ?: emptyList()

                if (crashFiles.size > 5) {
                    val toDelete = crashFiles.take(crashFiles.size - 5)
                    toDelete.forEach { file ->
                        freedSpace += file.length() // Bytes, in MB at the end
                        file.delete()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up crash reports", e)
        }

        // Bytes are summed first and converted once, so three files of 600 KB each (about 1.8 MB)
        // report 1.
        return freedSpace / 1024 / 1024
    }

    /**
     * Bereinige alte Pending Updates (behalte nur neueste)
     */
    private fun cleanupPendingUpdates(): Long {
        var freedSpace = 0L

        try {
            val pendingFile = File(context.filesDir, "pending_status_updates.json")

            if (pendingFile.exists()) {
                // A file that fails to parse loads as empty, so it is never trimmed here.
                val updates = loadPendingUpdates(pendingFile)

                if (updates.size > MAX_PENDING_UPDATES) {
                    val originalSize = pendingFile.length()

                    // Behalte nur neueste N Updates
                    val trimmed = updates.takeLast(MAX_PENDING_UPDATES)
                    savePendingUpdates(pendingFile, trimmed)

                    // If saving fails the file keeps its old length and 0 is reported.
                    freedSpace += (originalSize - pendingFile.length()) / 1024 / 1024
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up pending updates", e)
        }

        return freedSpace
    }

    /**
     * Bereinige Temporäre Dateien
     */
    private fun cleanupTempFiles(): Long {
        var freedSpace = 0L

        try {
            // Lösche alte Cache-Files
            val cacheDir = context.cacheDir

            // Only direct children are checked, and the isFile test skips subdirectories; the
            // 7-day span is 604800000 ms, which still fits in an Int.
            cacheDir.listFiles()?.forEach { file ->
                if (file.isFile && file.lastModified() < System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000) {
                    // 7+ Tage alt
                    freedSpace += file.length() // Bytes, in MB at the end
                    file.delete()
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up temp files", e)
        }

        return freedSpace / 1024 / 1024
    }

    /**
     * Hole verfügbaren Speicher in MB
     */
    private fun getAvailableSpaceMB(): Long {
        val internalPath = context.filesDir.absolutePath
        val statFs = StatFs(internalPath)
        // availableBytes counts only space usable by the app.
        return statFs.availableBytes / 1024 / 1024
    }

    /**
     * Lade Pending Updates
     */
    private fun loadPendingUpdates(file: File): List<Map<String, Any>> {
        return try {
            // This return leaves the whole function with an empty list.
            if (!file.exists()) return emptyList()

            val content = file.readText()
            val json = JSONArray(content)

            (0 until json.length()).map { i ->
                val jsonObj = json.getJSONObject(i)
                val map = mutableMapOf<String, Any>()

                // Values stay as org.json types, including nested objects, arrays and
                // JSONObject.NULL, so savePendingUpdates can put them back unchanged.
                jsonObj.keys().forEach { key ->
                    map[key] = jsonObj.get(key)
                }

                map
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Speichere Pending Updates
     */
    private fun savePendingUpdates(file: File, updates: List<Map<String, Any>>) {
        try {
            val jsonArray = JSONArray()

            updates.forEach { update ->
                val jsonObj = JSONObject()
                update.forEach { (key, value) ->
                    jsonObj.put(key, value)
                }
                jsonArray.put(jsonObj)
            }

            // Overwrites the whole file; any exception is logged and the old content is kept only
            // if the write never started.
            file.writeText(jsonArray.toString())
        } catch (e: Exception) {
            Log.e(TAG, "Error saving pending updates", e)
        }
    }

    // Data Classes
    data class CleanupResult(
        val cleaned: Boolean,
        val freedSpaceMB: Long,
        val message: String
    )
}
