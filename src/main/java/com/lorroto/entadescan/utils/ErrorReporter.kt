/*
 * Builds crash and log report emails and hands them to an email app through Android intents. The
 * two public entry points, sendCrashReport and sendLogs, follow the same path. Each loads the
 * recipient from ConfigManager, falling back to DEFAULT_EMAIL, and composes a German-labelled
 * plain-text body with device details. Each then fetches the log file from AppLogger and passes
 * everything to sendEmail. sendEmail first offers a chooser with the log attached through a
 * FileProvider URI. If starting that fails, it retries with a mailto link that carries only the
 * subject and body.
 */
package com.lorroto.entadescan.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import com.lorroto.entadescan.config.ConfigManager

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Handles error reporting via email
 * Sends error logs to the configured email address
 */
class ErrorReporter(private val context: Context) {
    
    companion object {
        private const val TAG = "ErrorReporter"
        private const val EMAIL_SUBJECT_PREFIX = "[Entladescan Error]"
        /**
         * Used only when the configured address is an empty string; a whitespace-only address is
         * kept as is.
         */
        private const val DEFAULT_EMAIL = "support@mail.example" // Fallback if no address is configured
    }
    
    private val logger = AppLogger(context)
    private val configManager = ConfigManager(context)
    
    /**
     * Send error report via email with logs attached
     */
    fun sendCrashReport(exception: Throwable) {
        // Any Exception from loading config, building the body or sending is logged under TAG and
        // swallowed, so a failed report is not rethrown to the caller.
        try {
            val config = configManager.loadConfig()
            val email = config.errorReportEmail.ifEmpty { DEFAULT_EMAIL }
            
            // The subject is the prefix, then "Crash Report - ", then the local time from
            // getTimestamp.
            val subject = "$EMAIL_SUBJECT_PREFIX Crash Report - ${getTimestamp()}"
            val body = buildCrashReportBody(exception)
            val logFile = getLogFileAttachment()
            
            sendEmail(email, subject, body, logFile)
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send crash report", e)
        }
    }
    
    /**
     * Send general error report with logs
     */
    fun sendLogs(reason: String = "Manual log send") {
        try {
            val config = configManager.loadConfig()
            val email = config.errorReportEmail.ifEmpty { DEFAULT_EMAIL }
            
            // The reason text goes into both the subject and the body unchanged; the default is
            // "Manual log send".
            val subject = "$EMAIL_SUBJECT_PREFIX Logs - $reason"
            val body = buildLogEmailBody(reason)
            val logFile = getLogFileAttachment()
            
            sendEmail(email, subject, body, logFile)
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send logs", e)
        }
    }
    
    /**
     * Send email with attachment using ACTION_SEND
     * This opens the default email app with the message pre-filled
     */
    private fun sendEmail(email: String, subject: String, body: String, attachment: File?) {
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                // The message/rfc822 type limits the chooser to apps that declare they handle
                // email messages.
                type = "message/rfc822"
                // EXTRA_EMAIL expects an array of addresses, so the single recipient is wrapped in
                // one.
                putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, body)
                
                // Add attachment if available
                attachment?.let {
                    // Attachment failures are caught separately so the email is still offered
                    // without the file. FileProvider throws when the file lies outside the paths
                    // configured for the authority.
                    try {
                        val uri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            it
                        )
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // Lets the receiving app read the content URI, which it could not
                        // otherwise open.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } catch (e: Exception) {
                        Log.w(TAG, "Could not attach file, sending without attachment: ${e.message}")
                    }
                }
            }
            
            // Start chooser to let user pick email app
            context.startActivity(Intent.createChooser(intent, "Fehlerbericht senden"))
            
        } catch (e: Exception) {
            // Reached when the chooser cannot be started, for example when no activity handles the
            // intent.
            Log.e(TAG, "Failed to send email", e)
            
            // Fallback: Try to open email app without attachment
            try {
                val fallbackIntent = Intent(Intent.ACTION_SENDTO).apply {
                    // Uri.encode percent-encodes the subject and body so spaces, newlines and
                    // ampersands do not break the mailto query; SENDTO with mailto offers only
                    // email apps.
                    data = Uri.parse("mailto:$email?subject=${Uri.encode(subject)}&body=${Uri.encode(body)}")
                }
                context.startActivity(fallbackIntent)
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to open email app", e2)
            }
        }
    }
    
    /**
     * Build crash report email body
     */
    private fun buildCrashReportBody(exception: Throwable): String {
        val stringWriter = StringWriter()
        // Printing into a StringWriter captures the full trace, including causes, as text; it is
        // inserted below through the writer's toString.
        exception.printStackTrace(PrintWriter(stringWriter))
        
        // trimIndent strips the common leading indentation of the template, so each section line
        // starts at column zero.
        return """
            === CRASH REPORT ===
            
            Zeitpunkt: ${getTimestamp()}
            
            === Geräte-Informationen ===
            Hersteller: ${Build.MANUFACTURER}
            Modell: ${Build.MODEL}
            Android Version: ${Build.VERSION.RELEASE}
            SDK Version: ${Build.VERSION.SDK_INT}
            
            === Fehler ===
            Typ: ${exception.javaClass.name}
            Nachricht: ${exception.message}
            
            === Stack Trace ===
            $stringWriter
            
            === Zusätzliche Informationen ===
            App Version: ${getAppVersion()}
            Speicher verfügbar: ${getAvailableMemory()} MB
            
            === Logs ===
            Siehe Anhang für vollständige Log-Datei.
        """.trimIndent()
    }
    
    /**
     * Build log email body
     */
    private fun buildLogEmailBody(reason: String): String {
        return """
            === LOG REPORT ===
            
            Zeitpunkt: ${getTimestamp()}
            Grund: $reason
            
            === Geräte-Informationen ===
            Hersteller: ${Build.MANUFACTURER}
            Modell: ${Build.MODEL}
            Android Version: ${Build.VERSION.RELEASE}
            SDK Version: ${Build.VERSION.SDK_INT}
            App Version: ${getAppVersion()}
            
            === Logs ===
            Siehe Anhang für vollständige Log-Datei.
        """.trimIndent()
    }
    
    /**
     * Get log file for attachment
     */
    private fun getLogFileAttachment(): File? {
        // A null result makes sendEmail skip the attachment block entirely.
        val appLogger = AppLogger(context)
        return appLogger.getLogFile()
    }
    
    /**
     * Get current timestamp as string
     */
    private fun getTimestamp(): String {
        // Formats local time in the default time zone on a 24-hour clock, with a new formatter
        // built on each call.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date())
    }
    
    /**
     * Get app version info
     */
    private fun getAppVersion(): String {
        // Any failure, such as the package not being found, yields "Unknown" instead of breaking
        // the report body; success gives "versionName (versionCode)".
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            "${packageInfo.versionName} (${packageInfo.versionCode})"
        } catch (e: Exception) {
            "Unknown"
        }
    }
    
    /**
     * Get available memory in MB
     */
    private fun getAvailableMemory(): Long {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // 1048576 is 1024 × 1024 bytes per MB; integer division truncates, so 1,572,864 bytes of
        // available memory becomes 1.
        return memoryInfo.availMem / 1048576 // Convert to MB
    }
}
