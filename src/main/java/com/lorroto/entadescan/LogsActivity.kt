/*
 * Shows the AppLogger's text in a text view and reloads it on start, on refresh and after
 * clearing. onCreate must set both lateinit fields before setupUI and loadLogs read them.
 */
package com.lorroto.entadescan

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lorroto.entadescan.databinding.ActivityLogsBinding
import com.lorroto.entadescan.utils.AppLogger

class LogsActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityLogsBinding
    private lateinit var logger: AppLogger
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = ActivityLogsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        logger = AppLogger(this)
        
        setupUI()
        loadLogs()
    }
    
    private fun setupUI() {
        binding.clearLogsButton.setOnClickListener {
            // Clearing comes before reloading so that the view shows the empty state.
            logger.clearLogs()
            loadLogs()
            Toast.makeText(this, "Logs gelöscht", Toast.LENGTH_SHORT).show()
        }
        
        binding.refreshLogsButton.setOnClickListener {
            loadLogs()
        }
    }
    
    private fun loadLogs() {
        try {
            val logContent = logger.getLogContent()
            binding.logsTextView.text = logContent
            
            // Scroll to bottom
            binding.logsTextView.post {
                // This runs inside post, once the view has laid out its text. Example: if the last
                // line ends at 900 px and the view is 600 px tall, it scrolls 300 px.
                val scrollAmount = binding.logsTextView.layout.getLineTop(binding.logsTextView.lineCount) - binding.logsTextView.height
                // Text shorter than the view gives zero or less, so it does not scroll.
                if (scrollAmount > 0) {
                    binding.logsTextView.scrollTo(0, scrollAmount)
                }
            }
        } catch (e: Exception) {
            // Any exception while reading replaces the log text with this message.
            binding.logsTextView.text = "Fehler beim Lesen der Logs: ${e.message}"
        }
    }
}
