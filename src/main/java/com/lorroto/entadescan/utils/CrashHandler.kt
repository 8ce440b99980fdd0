package com.lorroto.entadescan.utils

import android.content.Context
import android.os.Build
import android.os.Looper
import android.util.Log
import android.widget.Toast

import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Global crash handler that catches uncaught exceptions
 */
class CrashHandler(private val context: Context) : Thread.UncaughtExceptionHandler {
    
    companion object {
        private const val TAG = "CrashHandler"
        private const val CRASH_REPORTS_DIR = "crash_reports"
        private const val MAX_CRASH_REPORTS = 10
        private const val TOAST_DURATION_MS = 3500L // Toast.LENGTH_LONG
    }
    
    // A screen made anew replaces the handler of the old one, so a crash is reported once
    private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
        .let { if (it is CrashHandler) it.defaultHandler else it }
    private val crashReportsDir: File = File(context.filesDir, CRASH_REPORTS_DIR)
    
    init {
        // Create crash reports directory
        if (!crashReportsDir.exists()) {
            // The mkdirs result is ignored; if it fails, saveCrashReport's write throws and is
            // only logged.
            crashReportsDir.mkdirs()
        }
        
        // Set as default uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(this)
    }
    
    override fun uncaughtException(thread: Thread, exception: Throwable) {
        // Steps run in order: the report is on disk before sending starts, and the finally block
        // forwards to the default handler even if a step throws an Error that the catch below lets
        // through.
        try {
            // Save crash report
            saveCrashReport(thread, exception)
            
            // Send error report
            sendCrashReportAsync(exception)
            
            // Log the crash
            Log.e(TAG, "Uncaught exception caught", exception)
            
            // Show user-friendly error message
            showUserFriendlyError(exception)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error in crash handler", e)
        } finally {
            // Call default handler to let system handle the crash
            defaultHandler?.uncaughtException(thread, exception)
        }
    }
    
    /**
     * Save crash report to internal storage
     */
    private fun saveCrashReport(thread: Thread, exception: Throwable) {
        try {
            // Names have one-second resolution; a second crash in the same second overwrites the
            // earlier file, since FileWriter truncates.
            val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(Date())
            val crashFile = File(crashReportsDir, "crash_$timestamp.txt")
            
            FileWriter(crashFile).use { writer ->
                writer.appendLine("=== CRASH REPORT ===")
                writer.appendLine("Timestamp: $timestamp")
                writer.appendLine("Thread: ${thread.name}")
                writer.appendLine("")
                writer.appendLine("=== DEVICE INFO ===")
                writer.appendLine("Manufacturer: ${Build.MANUFACTURER}")
                writer.appendLine("Model: ${Build.MODEL}")
                writer.appendLine("Android Version: ${Build.VERSION.RELEASE}")
                writer.appendLine("SDK Version: ${Build.VERSION.SDK_INT}")
                writer.appendLine("")
                writer.appendLine("=== EXCEPTION ===")
                writer.appendLine("Type: ${exception.javaClass.name}")
                writer.appendLine("Message: ${exception.message}")
                writer.appendLine("")
                writer.appendLine("=== STACK TRACE ===")
                val stringWriter = StringWriter()
                exception.printStackTrace(PrintWriter(stringWriter))
                writer.appendLine(stringWriter.toString())
                writer.appendLine("")
                writer.appendLine("=== CAUSE ===")
                val cause = exception.cause
                if (cause != null) {
                    writer.appendLine("Cause: ${cause.javaClass.name}")
                    writer.appendLine("Message: ${cause.message}")
                    val causeStringWriter = StringWriter()
                    cause.printStackTrace(PrintWriter(causeStringWriter))
                    writer.appendLine(causeStringWriter.toString())
                } else {
                    writer.appendLine("No cause")
                }
            }
            
            // Clean up old crash reports
            cleanupOldCrashReports()
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save crash report", e)
        }
    }
    
    /**
     * Clean up old crash reports to save space
     */
    private fun cleanupOldCrashReports() {
        try {
            // listFiles returns null if the directory is missing or unreadable; then nothing is
            // deleted.
            val crashFiles = crashReportsDir.listFiles()?.sortedBy { it.lastModified() }
            if (crashFiles != null && crashFiles.size > MAX_CRASH_REPORTS) {
                val filesToDelete = crashFiles.take(crashFiles.size - MAX_CRASH_REPORTS)
                filesToDelete.forEach { it.delete() }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cleanup crash reports", e)
        }
    }
    
    /**
     * Send crash report on a thread of its own, and wait for it: the default handler ends the process
     */
    private fun sendCrashReportAsync(exception: Throwable) {
        // join has no timeout, so the default handler, which ends the process, runs only after
        // sendCrashReport returns or throws.
        Thread {
            try {
                val errorReporter = ErrorReporter(context)
                errorReporter.sendCrashReport(exception)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send crash report", e)
            }
        }.apply { start() }.join()
    }
    
    /**
     * Show user-friendly error message
     */
    private fun showUserFriendlyError(exception: Throwable) {
        try {
            // Run on a looper thread of its own: the main looper may be the one that crashed
            Thread {
                // A Toast made off the main thread needs a looper on its thread; loop() never
                // returns, so this thread lives until the process ends.
                Looper.prepare()
                Toast.makeText(
                    context,
                    "Ein Fehler ist aufgetreten. Die App wird beendet.\nFehler wurde protokolliert.",
                    Toast.LENGTH_LONG
                ).show()
                Looper.loop()
            }.start()
            // Keep the process alive while the toast is shown
            Thread.sleep(TOAST_DURATION_MS)
        } catch (e: Exception) {
            // Ignore if we can't show toast
        }
    }
    
    /**
     * Get list of crash reports
     */
    fun getCrashReports(): List<File> {
        // Newest first; an empty list if the directory cannot be listed.
        return crashReportsDir.listFiles()?.sortedByDescending { it.lastModified() } ?: emptyList()
    }
    
    /**
     * Clear all crash reports
     */
    fun clearCrashReports(): Boolean {
        return try {
            // true means no exception was thrown, not that every file was deleted: delete()
            // reports failure by returning false.
            crashReportsDir.listFiles()?.forEach { it.delete() }
            true
        } catch (e: Exception) {
            false
        }
    }
}
