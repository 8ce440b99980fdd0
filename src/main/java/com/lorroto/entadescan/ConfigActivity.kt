/*
 * Screen for editing the stored app settings and doing local maintenance. onCreate creates the
 * config manager, logger and status updater once, fills the edit fields from the loaded config,
 * wires the buttons and shows the pending-update count and log size. Saving reads every field,
 * rejects missing or non-numeric input, builds an AppConfig, stores it and closes the screen. Each
 * clear action asks for confirmation in a dialog and refreshes the info afterwards. The printer
 * test runs on the IO dispatcher and switches back to the main thread to show its result.
 */
package com.lorroto.entadescan

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.lorroto.entadescan.api.StatusUpdater
import com.lorroto.entadescan.config.ConfigManager
import com.lorroto.entadescan.databinding.ActivityConfigBinding
import com.lorroto.entadescan.models.AppConfig
import com.lorroto.entadescan.printer.ZplPrinter
import com.lorroto.entadescan.utils.AppLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConfigActivity : AppCompatActivity() {
    
    /**
     * These are set in onCreate, so reading any of them before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityConfigBinding
    private lateinit var configManager: ConfigManager
    private lateinit var logger: AppLogger
    private lateinit var statusUpdater: StatusUpdater
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = ActivityConfigBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        configManager = ConfigManager(this)
        logger = AppLogger(this)
        // The status updater receives the logger, so the logger must be created on the line before
        // it.
        statusUpdater = StatusUpdater(this, logger)
        
        // This needs the binding, so it can only run after inflate and setContentView.
        loadCurrentConfig()
        setupEventListeners()
        updateDataInfo()
    }
    
    override fun onResume() {
        super.onResume()
        // Recomputes the count and log size whenever the screen returns to the foreground, so
        // changes made while it was hidden show up.
        updateDataInfo()
    }
    
    private fun loadCurrentConfig() {
        val config = configManager.loadConfig()
        binding.baseUrlEditText.setText(config.baseUrl)
        binding.usernameEditText.setText(config.username)
        binding.passwordEditText.setText(config.password)
        // Organization and port are Ints shown as text; saveConfig parses them back with
        // toIntOrNull.
        binding.organizationEditText.setText(config.organization.toString())
        binding.apiKeyEditText.setText(config.apiKey)
        binding.statusBaseUrlEditText.setText(config.statusBaseUrl)
        binding.statusUsernameEditText.setText(config.statusUsername)
        binding.statusPasswordEditText.setText(config.statusPassword)
        binding.statusApiKeyEditText.setText(config.statusApiKey)
        binding.printerIpEditText.setText(config.printerIp)
        binding.printerPortEditText.setText(config.printerPort.toString())
        binding.updateCheckUrlEditText.setText(config.updateCheckUrl)
        binding.errorReportEmailEditText.setText(config.errorReportEmail)
    }
    
    private fun setupEventListeners() {
        binding.saveButton.setOnClickListener {
            saveConfig()
        }
        
        binding.testPrinterButton.setOnClickListener {
            testPrinter()
        }
        
        binding.clearPendingUpdatesButton.setOnClickListener {
            clearPendingUpdates()
        }
        
        binding.clearLogsButton.setOnClickListener {
            clearLogs()
        }
        
        binding.clearAllDataButton.setOnClickListener {
            clearAllData()
        }
    }
    
    private fun updateDataInfo() {
        // Ausstehende Updates
        val pendingUpdatesCount = statusUpdater.getPendingUpdatesCount()
        binding.pendingUpdatesInfoTextView.text = "Ausstehende Updates: $pendingUpdatesCount"
        
        // Log-Dateien
        val logFile = logger.getLogFile()
        // Uses integer division, so 1536 bytes shows as 1 KB and anything under 1024 bytes shows
        // as 0 KB. A null or missing file also gives 0 KB.
        val logSize = if (logFile != null && logFile.exists()) {
            "${logFile.length() / 1024} KB"
        } else {
            "0 KB"
        }
        binding.logsInfoTextView.text = "Log-Datei: $logSize"
    }
    
    private fun clearPendingUpdates() {
        // The count in the message is read when the dialog is built. Nothing is deleted unless the
        // positive button is pressed; the negative button has no listener and only dismisses the
        // dialog.
        AlertDialog.Builder(this)
            .setTitle("Ausstehende Updates löschen")
            .setMessage("Möchten Sie wirklich alle ausstehenden Status-Updates löschen?\n\nAktuell: ${statusUpdater.getPendingUpdatesCount()} Updates")
            .setPositiveButton("Löschen") { _, _ ->
                val success = statusUpdater.clearPendingUpdates()
                // The info line is refreshed only on success.
                if (success) {
                    Toast.makeText(this, "Ausstehende Updates gelöscht", Toast.LENGTH_SHORT).show()
                    updateDataInfo()
                } else {
                    Toast.makeText(this, "Fehler beim Löschen der Updates", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }
    
    private fun clearLogs() {
        AlertDialog.Builder(this)
            .setTitle("Logs löschen")
            .setMessage("Möchten Sie wirklich alle Log-Dateien löschen?")
            .setPositiveButton("Löschen") { _, _ ->
                logger.clearLogs()
                Toast.makeText(this, "Logs gelöscht", Toast.LENGTH_SHORT).show()
                updateDataInfo()
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }
    
    private fun clearAllData() {
        AlertDialog.Builder(this)
            .setTitle("Alle lokalen Daten löschen")
            .setMessage("Möchten Sie wirklich alle lokalen Daten löschen?\n\n- Ausstehende Updates\n- Log-Dateien\n\nDiese Aktion kann nicht rückgängig gemacht werden!")
            .setPositiveButton("Alles löschen") { _, _ ->
                val updatesCleared = statusUpdater.clearPendingUpdates()
                // Logs are cleared whatever the outcome of the update deletion, so the toast below
                // reports only whether that first step worked.
                logger.clearLogs()
                
                val message = if (updatesCleared) {
                    "Alle lokalen Daten wurden gelöscht"
                } else {
                    "Logs gelöscht, aber Fehler beim Löschen der Updates"
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                updateDataInfo()
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }
    
    private fun saveConfig() {
        try {
            val baseUrl = binding.baseUrlEditText.text.toString().trim()
            val username = binding.usernameEditText.text.toString().trim()
            val password = binding.passwordEditText.text.toString().trim()
            val organization = binding.organizationEditText.text.toString().trim()
            val apiKey = binding.apiKeyEditText.text.toString().trim()
            val statusBaseUrl = binding.statusBaseUrlEditText.text.toString().trim()
            val statusUsername = binding.statusUsernameEditText.text.toString().trim()
            val statusPassword = binding.statusPasswordEditText.text.toString().trim()
            val statusApiKey = binding.statusApiKeyEditText.text.toString().trim()
            val printerIp = binding.printerIpEditText.text.toString().trim()
            val printerPort = binding.printerPortEditText.text.toString().trim()
            val updateCheckUrl = binding.updateCheckUrlEditText.text.toString().trim()
            val errorReportEmail = binding.errorReportEmailEditText.text.toString().trim()
            
            // Values are trimmed first, so a field holding only spaces counts as empty. The
            // update-check URL and the error-report email are not required; they get defaults when
            // the config is built.
            if (baseUrl.isEmpty() || username.isEmpty() || password.isEmpty() || organization.isEmpty() || 
                apiKey.isEmpty() || statusBaseUrl.isEmpty() || statusUsername.isEmpty() || 
                statusPassword.isEmpty() || statusApiKey.isEmpty() || printerIp.isEmpty() || 
                printerPort.isEmpty()) {
                Toast.makeText(this, "Alle Pflichtfelder müssen ausgefüllt werden", Toast.LENGTH_SHORT).show()
                return
            }
            
            // Validierung für Organisation und Port
            val organizationNumber = organization.toIntOrNull()
            val portNumber = printerPort.toIntOrNull()
            
            if (organizationNumber == null || portNumber == null) {
                Toast.makeText(this, "Organisation und Drucker-Port müssen Zahlen sein", Toast.LENGTH_SHORT).show()
                return
            }
            
            // This keeps the port within the TCP range: 0 and 70000 are rejected, while 1 and
            // 65535 are accepted.
            if (portNumber <= 0 || portNumber > 65535) {
                Toast.makeText(this, "Drucker-Port muss zwischen 1 und 65535 liegen", Toast.LENGTH_SHORT).show()
                return
            }
            
            // An optional field left empty falls back to a fixed default through ifEmpty.
            val config = AppConfig(
                baseUrl = baseUrl,
                username = username,
                password = password,
                organization = organizationNumber,
                apiKey = apiKey,
                statusBaseUrl = statusBaseUrl,
                statusUsername = statusUsername,
                statusPassword = statusPassword,
                statusApiKey = statusApiKey,
                printerIp = printerIp,
                printerPort = portNumber,
                updateCheckUrl = updateCheckUrl.ifEmpty { "https://updates.example/entladescan/updates" },
                errorReportEmail = errorReportEmail.ifEmpty { "support@app.example" }
            )
            
            configManager.saveConfig(config)
            Toast.makeText(this, R.string.config_saved, Toast.LENGTH_SHORT).show()
            // The screen closes only after a successful save; any failed check returns earlier and
            // leaves the user's input in place.
            finish()
            
        } catch (e: Exception) {
            // Errors thrown while reading the fields or saving are shown as a long toast with the
            // exception message.
            Toast.makeText(this, "Fehler beim Speichern: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    
    private fun testPrinter() {
        try {
            // The test reads the current field values rather than the saved config, so unsaved
            // edits can be tried before saving.
            val printerIp = binding.printerIpEditText.text.toString().trim()
            val printerPort = binding.printerPortEditText.text.toString().trim()
            
            if (printerIp.isEmpty() || printerPort.isEmpty()) {
                Toast.makeText(this, "Drucker-IP und Port müssen ausgefüllt werden", Toast.LENGTH_SHORT).show()
                return
            }
            
            val port = printerPort.toIntOrNull()
            // A port that fails to parse and a port outside 1..65535 get the same message.
            if (port == null || port <= 0 || port > 65535) {
                Toast.makeText(this, "Drucker-Port muss eine gültige Zahl sein", Toast.LENGTH_SHORT).show()
                return
            }
            
            // Teste Drucker-Verbindung im Hintergrund
            lifecycleScope.launch(Dispatchers.IO) {
                val printer = ZplPrinter()
                // This creates a new printer and a separate logger inside the coroutine; the
                // logger shadows the activity's field of the same name.
                val logger = AppLogger(this@ConfigActivity)
                
                // Logge Systeminformationen
                logger.logSystemInfo()
                
                // Logge Drucker-Test-Start
                val startTime = System.currentTimeMillis()
                // The duration passed below is the time around the test call, for example a start
                // of 1000 ms and an end of 1350 ms logs 350 ms.
                logger.logPrinterTestStart(printerIp, port)
                
                val success = printer.testPrinter(printerIp, port, logger)
                
                // Logge Drucker-Test-Ergebnis
                val endTime = System.currentTimeMillis()
                logger.logPrinterTestResult(printerIp, port, success, endTime - startTime)
                
                // Toasts must be shown on the main thread, so the result is posted there after the
                // blocking network work on IO.
                withContext(Dispatchers.Main) {
                    if (success) {
                        Toast.makeText(this@ConfigActivity, "Drucker-Test erfolgreich!", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@ConfigActivity, "Drucker-Test fehlgeschlagen! Prüfen Sie IP und Port.", Toast.LENGTH_LONG).show()
                    }
                }
            }
            
        } catch (e: Exception) {
            Toast.makeText(this, "Fehler beim Drucker-Test: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
