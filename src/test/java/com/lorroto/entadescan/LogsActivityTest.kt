/*
 * Checks that LogsActivity shows entries written before it opened, picks up new ones on refresh,
 * and after clearing shows the no-file text and a toast.
 */
package com.lorroto.entadescan

import com.lorroto.entadescan.databinding.ActivityLogsBinding
import com.lorroto.entadescan.utils.AppLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class LogsActivityTest : AppTestBase() {

    @Test
    fun showsRefreshesAndClearsTheLog() {
        val logger = AppLogger(context)
        logger.logInfo("Tour 4711 geladen")
        val activity = Robolectric.buildActivity(LogsActivity::class.java).setup().get()
        val binding = bindingOf(activity, ActivityLogsBinding::bind)
        waitFor { true }
        assertTrue(binding.logsTextView.text.contains("INFO - Tour 4711 geladen"))

        // Written after the screen opened; the refresh re-reads the log to show it.
        logger.logScanAction("340123450000000017", true, "gedruckt")
        binding.refreshLogsButton.performClick()
        assertTrue(binding.logsTextView.text.contains("SCAN - SSCC Scan: 340123450000000017 - SUCCESS - gedruckt"))

        // No confirm step here: the clear acts on the click itself.
        binding.clearLogsButton.performClick()
        waitFor { true }
        assertEquals("Keine Log-Datei gefunden", binding.logsTextView.text.toString())
        assertEquals("Logs gelöscht", ShadowToast.getTextOfLatestToast())
    }
}
