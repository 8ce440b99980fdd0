/*
 * Exercises ConfigActivity on top of the saved settings. The fields show what was stored, and
 * saving validates the input and writes it back. The test-print button reports success or failure
 * by toast, and the clear buttons act only after a confirm dialog. Printer results arrive from
 * background work, hence toastAfter and waitFor.
 */
package com.lorroto.entadescan

import android.os.Looper
import com.lorroto.entadescan.api.StatusUpdater
import com.lorroto.entadescan.config.ConfigManager
import com.lorroto.entadescan.databinding.ActivityConfigBinding
import com.lorroto.entadescan.utils.AppLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ConfigActivityTest : AppTestBase() {

    /**
     * setup takes the activity through create, start and resume, so the fields are filled.
     */
    private fun start() = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()

    private val ConfigActivity.binding get() = bindingOf(this, ActivityConfigBinding::bind)

    @Test
    fun showsSavedSettingsAndSavesThem() {
        val activity = start()
        val binding = activity.binding
        assertEquals(api.url, binding.baseUrlEditText.text.toString())
        assertEquals(printer.port.toString(), binding.printerPortEditText.text.toString())
        assertEquals("lager@depot.example", binding.errorReportEmailEditText.text.toString())

        binding.printerPortEditText.setText("9101")
        // A blank update URL is saved as the AppConfig default, as the comparison below shows.
        binding.updateCheckUrlEditText.setText("")
        binding.saveButton.performClick()
        assertEquals("Einstellungen gespeichert", ShadowToast.getTextOfLatestToast())
        // A valid save closes the screen.
        assertTrue(activity.isFinishing)
        val saved = ConfigManager(context).loadConfig()
        assertEquals(settings.copy(printerPort = 9101, updateCheckUrl = "https://updates.example/entladescan/updates"), saved)
    }

    @Test
    fun saveChecksRequiredFieldsNumbersAndPortRange() {
        val activity = start()
        val binding = activity.binding
        // Each case breaks one field and restores it afterwards, so every save fails on that field
        // alone. A lone space counts as empty, and both 0 and 65536 lie outside 1 to 65535.
        for ((field, value, message) in listOf(
            Triple(binding.statusApiKeyEditText, " ", "Alle Pflichtfelder müssen ausgefüllt werden"),
            Triple(binding.organizationEditText, "Nord", "Organisation und Drucker-Port müssen Zahlen sein"),
            Triple(binding.printerPortEditText, "65536", "Drucker-Port muss zwischen 1 und 65535 liegen"),
            Triple(binding.printerPortEditText, "0", "Drucker-Port muss zwischen 1 und 65535 liegen")
        )) {
            val before = field.text.toString()
            field.setText(value)
            binding.saveButton.performClick()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            field.setText(before)
        }
        // No failed save closes the screen or changes the stored settings.
        assertFalse(activity.isFinishing)
        assertEquals(settings, ConfigManager(context).loadConfig())
    }

    @Test
    fun testPrintReachesPrinter() {
        val binding = start().binding
        assertEquals("Drucker-Test erfolgreich!", toastAfter { binding.testPrinterButton.performClick() })
        // Exactly one job reached the printer, carrying the test text.
        assertTrue(printer.jobs().single().contains("^FDTest Drucker^FS"))

        // A refused connection on deadPort yields the failure toast.
        binding.printerPortEditText.setText(deadPort.toString())
        assertEquals("Drucker-Test fehlgeschlagen! Prüfen Sie IP und Port.", toastAfter { binding.testPrinterButton.performClick() })
    }

    @Test
    fun testPrintShowsNoResultOnALeftScreen() {
        val screen = Robolectric.buildActivity(ConfigActivity::class.java).setup()
        val toasts = ShadowToast.shownToastCount()
        screen.get().binding.testPrinterButton.performClick()
        // The main looper is not idled here, so no result callback can run before the screen is
        // destroyed.
        waitFor(idleMainLooper = false) { logText().contains("=== PRINTER TEST START ===") }
        screen.pause().stop().destroy()
        waitFor { logText().contains("=== PRINTER TEST END ===") }
        // Gives a late result time to post, then runs it; the toast count must stay unchanged.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun showsSizesAndClearsPendingUpdatesLogsAndAll() {
        val updater = StatusUpdater(context, null)
        updater.saveUpdateLocally("340123450000000017", 13, 29, "Test", "Rampe 1")
        // One 4000-character entry: 4000 / 1024 is about 3.9, shown as 3 KB, so the size is
        // rounded down to whole kilobytes.
        AppLogger(context).logInfo("x".repeat(4000))
        val binding = start().binding
        assertEquals("Ausstehende Updates: 1", binding.pendingUpdatesInfoTextView.text.toString())
        assertEquals("Log-Datei: 3 KB", binding.logsInfoTextView.text.toString())

        binding.clearPendingUpdatesButton.performClick()
        confirm()
        assertEquals("Ausstehende Updates: 0", binding.pendingUpdatesInfoTextView.text.toString())
        binding.clearLogsButton.performClick()
        confirm()
        // Clearing the log leaves a size of 0 KB, whereas after clearing all data below getLogFile
        // returns null.
        assertEquals("Log-Datei: 0 KB", binding.logsInfoTextView.text.toString())

        updater.saveUpdateLocally("340123450000000017", 13, 29, "Test", "Rampe 1")
        AppLogger(context).logInfo("Scan")
        binding.clearAllDataButton.performClick()
        confirm()
        assertEquals("Alle lokalen Daten wurden gelöscht", ShadowToast.getTextOfLatestToast())
        assertEquals(0, pendingCount())
        assertEquals(null, AppLogger(context).getLogFile())
    }
}
