/*
 * Writes timestamped, level-tagged lines to a log file in the app's external files directory, and
 * also sends info, error and warning entries to Logcat. Every public log method builds a message
 * and passes it to logMessage. logMessage first moves the file to a single .backup copy once it
 * exceeds 1 MB, then appends the entry. The read methods return the current file's text for
 * display, or a message string instead of throwing when the file is missing or unreadable.
 * clearLogs deletes only the current file and leaves the backup in place.
 */
package com.lorroto.entadescan.utils

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppLogger(private val context: Context) {
    
    companion object {
        private const val LOG_FILE_NAME = "tour_scanner.log"
        /**
         * The size in bytes is checked before each write, so the file can pass 1 MB by one entry
         * before it is rotated.
         */
        private const val MAX_LOG_SIZE = 1024 * 1024 // 1MB
        private const val TAG = "EntadescanLogger"
    }
    
    /**
     * Lazy, so getExternalFilesDir is resolved on first use rather than at construction.
     */
    private val logFilePath: File by lazy {
        File(context.getExternalFilesDir(null), LOG_FILE_NAME)
    }
    
    fun logInfo(message: String) {
        logMessage("INFO", message)
        Log.i(TAG, message)
    }
    
    /**
     * The throwable reaches only Logcat; the file gets just the message text.
     */
    fun logError(message: String, throwable: Throwable? = null) {
        logMessage("ERROR", message)
        Log.e(TAG, message, throwable)
    }
    
    fun logWarning(message: String) {
        logMessage("WARNING", message)
        Log.w(TAG, message)
    }
    
    fun logApiCall(url: String, method: String, statusCode: Int? = null) {
        // A null status adds nothing; for example, GET with url /x and status 200 gives "API Call:
        // GET /x -> 200".
        val statusInfo = statusCode?.let { " -> $it" } ?: ""
        logMessage("API", "API Call: $method $url$statusInfo")
    }
    
    fun logPrintAction(printerIp: String, printerPort: Int, success: Boolean) {
        val status = if (success) "SUCCESS" else "FAILED"
        logMessage("PRINT", "Print to $printerIp:$printerPort - $status")
    }
    
    fun logPrintAttempt(printerIp: String, printerPort: Int, zplData: String) {
        // The embedded newline makes this entry span several lines in the file, and each of those
        // lines counts separately in getRecentLogs.
        logMessage("PRINT_ATTEMPT", "Print Attempt: $printerIp:$printerPort\nZPL Data: $zplData")
    }
    
    fun logPrinterConnection(printerIp: String, printerPort: Int, success: Boolean, error: String? = null) {
        val status = if (success) "SUCCESS" else "FAILED"
        val errorInfo = error?.let { " - Error: $it" } ?: ""
        logMessage("PRINTER_CONNECTION", "Printer Connection: $printerIp:$printerPort - $status$errorInfo")
    }
    
    fun logPrinterDataTransfer(printerIp: String, printerPort: Int, dataSize: Int, success: Boolean, error: String? = null) {
        val status = if (success) "SUCCESS" else "FAILED"
        val errorInfo = error?.let { " - Error: $it" } ?: ""
        logMessage("DATA_TRANSFER", "Data Transfer: $printerIp:$printerPort - $dataSize bytes - $status$errorInfo")
    }
    
    fun logNetworkDetails(printerIp: String, printerPort: Int, socketTimeout: Int, tcpNoDelay: Boolean) {
        logMessage("NETWORK_CONFIG", "Network Config: $printerIp:$printerPort - Socket Timeout: ${socketTimeout}ms - TCP NoDelay: $tcpNoDelay")
    }
    
    fun logSystemInfo() {
        val androidVersion = Build.VERSION.RELEASE
        val androidApi = Build.VERSION.SDK_INT
        logMessage("SYSTEM_INFO", "System Info: Android $androidVersion (API $androidApi)")
    }
    
    fun logPrinterTestStart(printerIp: String, printerPort: Int) {
        // Start and end markers bracket the entries written during a printer test.
        logMessage("PRINTER_TEST", "=== PRINTER TEST START ===")
        logMessage("PRINTER_TEST", "Testing printer: $printerIp:$printerPort")
    }
    
    fun logPrinterTestResult(printerIp: String, printerPort: Int, success: Boolean, duration: Long) {
        val status = if (success) "SUCCESS" else "FAILED"
        logMessage("PRINTER_TEST", "Printer test result: $printerIp:$printerPort - $status - Duration: ${duration}ms")
        logMessage("PRINTER_TEST", "=== PRINTER TEST END ===")
    }
    
    fun logScanAction(sscc: String, success: Boolean, message: String) {
        val status = if (success) "SUCCESS" else "FAILED"
        logMessage("SCAN", "SSCC Scan: $sscc - $status - $message")
    }
    
    private fun logMessage(level: String, message: String) {
        try {
            // A new formatter is made on each call, so no SimpleDateFormat instance is shared
            // between threads; the time is local device time.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            val logEntry = "$timestamp - $level - $message\n"
            
            // Rotate log if too large
            if (logFilePath.exists() && logFilePath.length() > MAX_LOG_SIZE) {
                rotateLogFile()
            }
            
            // Append mode adds to the end of the file, and FileWriter creates the file if it is
            // absent; use closes it even if the write throws.
            FileWriter(logFilePath, true).use { writer ->
                writer.write(logEntry)
                writer.flush()
            }
        } catch (e: IOException) {
            Log.e(TAG, "Failed to write to log file: ${e.message}", e)
        }
    }
    
    private fun rotateLogFile() {
        try {
            // Only one backup is kept: the older backup is deleted before the current file is
            // renamed onto its name.
            val backupFile = File(logFilePath.parent, "${LOG_FILE_NAME}.backup")
            if (backupFile.exists()) {
                backupFile.delete()
            }
            logFilePath.renameTo(backupFile)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to rotate log file: ${e.message}", e)
        }
    }
    
    fun getLogFile(): File? {
        // Returns null when nothing has been logged yet, or after clearLogs or a rotation, until
        // the next entry is written.
        return if (logFilePath.exists()) logFilePath else null
    }
    
    fun getLogContent(): String {
        return try {
            if (logFilePath.exists()) {
                // Reads the whole file into memory, which rotation keeps to about 1 MB.
                logFilePath.readText()
            } else {
                "Keine Log-Datei gefunden"
            }
        } catch (e: Exception) {
            "Fehler beim Lesen der Log-Datei: ${e.message}"
        }
    }
    
    fun getRecentLogs(lines: Int = 50): String {
        return try {
            if (logFilePath.exists()) {
                val allLines = logFilePath.readLines()
                val recentLines = allLines.takeLast(lines)
                recentLines.joinToString("\n")
            } else {
                "Keine Log-Datei gefunden"
            }
        } catch (e: Exception) {
            "Fehler beim Lesen der Log-Datei: ${e.message}"
        }
    }
    
    fun clearLogs() {
        try {
            if (logFilePath.exists()) {
                // The next log call recreates the file in append mode.
                logFilePath.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear logs: ${e.message}", e)
        }
    }
}
