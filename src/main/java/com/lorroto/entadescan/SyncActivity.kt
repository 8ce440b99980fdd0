/*
 * Shows how many status updates StatusUpdater still holds as pending, and lets the user send them,
 * delete them, refresh the count or mail the logs. onCreate builds the view and helpers, then
 * updateStatusInfo sets the count label, its color and whether the sync and clear buttons are
 * enabled; onResume repeats this. Sending runs StatusUpdater's manual sync on the IO dispatcher
 * behind a progress dialog, then switches to the main thread to show a summary. Deleting and
 * mailing logs each ask for confirmation in a dialog first.
 */
package com.lorroto.entadescan

import android.app.ProgressDialog
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.lorroto.entadescan.api.StatusUpdater
import com.lorroto.entadescan.databinding.ActivitySyncBinding
import com.lorroto.entadescan.utils.AppLogger
import com.lorroto.entadescan.utils.ErrorReporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SyncActivity : AppCompatActivity() {
    
    /**
     * All four fields are lateinit and set only in onCreate, so reading any of them before
     * onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivitySyncBinding
    private lateinit var statusUpdater: StatusUpdater
    private lateinit var logger: AppLogger
    private lateinit var errorReporter: ErrorReporter
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = ActivitySyncBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // Initialize utilities
        logger = AppLogger(this)
        // The logger must already exist here because StatusUpdater receives it.
        statusUpdater = StatusUpdater(this, logger)
        errorReporter = ErrorReporter(this)
        
        // Update status info
        updateStatusInfo()
        
        // Set up event listeners
        setupEventListeners()
    }
    
    override fun onResume() {
        super.onResume()
        // Re-reads the count whenever the screen returns to the foreground, so the label and
        // button states are not left from an earlier visit.
        updateStatusInfo()
    }
    
    private fun setupEventListeners() {
        binding.syncButton.setOnClickListener {
            syncPendingUpdates()
        }
        
        binding.clearPendingButton.setOnClickListener {
            clearPendingUpdates()
        }
        
        binding.refreshButton.setOnClickListener {
            updateStatusInfo()
        }
        
        binding.sendLogsButton.setOnClickListener {
            sendLogsByEmail()
        }
    }
    
    /**
     * Example: a count of 3 gives an orange label with sync and clear enabled; a count of 0 gives
     * a green label with both disabled, which keeps the user from starting either action with
     * nothing to do.
     */
    private fun updateStatusInfo() {
        val pendingCount = statusUpdater.getPendingUpdatesCount()
        
        // Update pending count
        binding.pendingCountTextView.text = "Ausstehende Updates: $pendingCount"
        
        // Color coding
        if (pendingCount > 0) {
            binding.pendingCountTextView.setTextColor(getColor(android.R.color.holo_orange_dark))
            binding.syncButton.isEnabled = true
            binding.clearPendingButton.isEnabled = true
        } else {
            binding.pendingCountTextView.setTextColor(getColor(android.R.color.holo_green_dark))
            binding.syncButton.isEnabled = false
            binding.clearPendingButton.isEnabled = false
        }
    }
    
    /**
     * The count is read fresh here and checked for zero again, so this method does not rely on the
     * button state set by the last updateStatusInfo call.
     */
    private fun syncPendingUpdates() {
        val pendingCount = statusUpdater.getPendingUpdatesCount()
        
        if (pendingCount == 0) {
            Toast.makeText(this, "Keine ausstehenden Updates vorhanden", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Show progress dialog
        val progressDialog = ProgressDialog(this).apply {
            setTitle("Status-Updates senden")
            setMessage("Sende $pendingCount ausstehende Updates...\n\nBitte warten...")
            // The dialog cannot be dismissed by the user; only the coroutine below closes it, in
            // both the success and the exception path.
            setCancelable(false)
            show()
        }
        
        // Disable sync button
        binding.syncButton.isEnabled = false
        
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val result = statusUpdater.manuallySyncPendingUpdates()
                
                // Dismissing dialogs, changing buttons and building the summary all touch views,
                // so they run on the main thread, not on the IO dispatcher.
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    binding.syncButton.isEnabled = true
                    
                    val message = if (result.success) {
                        "✅ ${result.message}"
                    } else {
                        "⚠️ ${result.message}"
                    }
                    
                    // Example: totalCount 5, sentCount 3, failedCount 2 shows all three numbers
                    // plus the note that failed updates stay stored. With failedCount 0, that note
                    // is left out. The count and button states are recomputed only when OK is
                    // tapped.
                    AlertDialog.Builder(this@SyncActivity)
                        .setTitle("Synchronisation abgeschlossen")
                        .setMessage(
                            """
                            $message
                            
                            Details:
                            • Gesamt: ${result.totalCount} Updates
                            • Erfolgreich: ${result.sentCount}
                            • Fehlgeschlagen: ${result.failedCount}
                            
                            ${if (result.failedCount > 0) "\nFehlgeschlagene Updates bleiben gespeichert und können erneut versucht werden." else ""}
                        """.trimIndent()
                        )
                        .setPositiveButton("OK") { _, _ ->
                            updateStatusInfo()
                        }
                        .show()
                }
            } catch (e: Exception) {
                // Any exception from the sync ends up here: the dialog is closed, the error text
                // is shown, and the label and buttons are recomputed at once.
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    binding.syncButton.isEnabled = true
                    Toast.makeText(this@SyncActivity, "Fehler: ${e.message}", Toast.LENGTH_LONG).show()
                    updateStatusInfo()
                }
            }
        }
    }
    
    /**
     * Nothing is deleted until the user confirms. The dialog shows the count read when it opened.
     * If clearPendingUpdates returns false, only a toast appears and the label is not refreshed.
     */
    private fun clearPendingUpdates() {
        val pendingCount = statusUpdater.getPendingUpdatesCount()
        
        if (pendingCount == 0) {
            Toast.makeText(this, "Keine ausstehenden Updates vorhanden", Toast.LENGTH_SHORT).show()
            return
        }
        
        AlertDialog.Builder(this)
            .setTitle("Ausstehende Updates löschen")
            .setMessage(
                "Möchten Sie wirklich alle ausstehenden Status-Updates löschen?\n\n" +
                "Aktuell: $pendingCount Updates\n\n" +
                "Diese Aktion kann nicht rückgängig gemacht werden!"
            )
            .setPositiveButton("Löschen") { _, _ ->
                if (statusUpdater.clearPendingUpdates()) {
                    Toast.makeText(this, "Ausstehende Updates gelöscht", Toast.LENGTH_SHORT).show()
                    updateStatusInfo()
                } else {
                    Toast.makeText(this, "Fehler beim Löschen der Updates", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }
    
    /**
     * The toast is shown only if sendLogs returns without throwing. Any exception it throws is
     * shown with its message instead of crashing the screen.
     */
    private fun sendLogsByEmail() {
        AlertDialog.Builder(this)
            .setTitle("Logs per E-Mail senden")
            .setMessage("Möchten Sie die Log-Dateien per E-Mail senden?")
            .setPositiveButton("Senden") { _, _ ->
                try {
                    errorReporter.sendLogs("Manuell angefordert aus SyncActivity")
                    Toast.makeText(this, "E-Mail-App wird geöffnet...", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(this, "Fehler: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }
}
