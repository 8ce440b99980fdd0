/*
 * Covers SyncActivity. It shows the pending update count, orange while updates wait and green when
 * none do, sends them on request and reports the outcome in a result dialog. Failed sends stay
 * pending, and leaving the screen ends a sync in progress without losing the update. The clear
 * button asks for confirmation. The logs go out by email through a chooser, with the log file
 * attached via FileProvider.
 */
package com.lorroto.entadescan

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.widget.TextView
import com.lorroto.entadescan.api.StatusUpdater
import com.lorroto.entadescan.databinding.ActivitySyncBinding
import com.lorroto.entadescan.utils.AppLogger
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SyncActivityTest : AppTestBase() {

    private fun start(): ActivitySyncBinding {
        val activity = Robolectric.buildActivity(SyncActivity::class.java).setup().get()
        return bindingOf(activity, ActivitySyncBinding::bind)
    }

    /**
     * Remembers the dialog shown before, so the wait ends only on a new dialog that is actually
     * showing; then returns its message.
     */
    private fun syncResult(binding: ActivitySyncBinding): String {
        val dialogs = latestDialog()
        binding.syncButton.performClick()
        waitFor { latestDialog() !== dialogs && latestDialog()?.isShowing == true }
        assertEquals("Synchronisation abgeschlossen", dialogTitle())
        return latestDialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun sendsPendingUpdatesAndKeepsFailedOnes() {
        StatusUpdater(context, null).saveUpdateLocally("340123450000000017", 22, 26, "Fehlt", "Rampe 1")
        val binding = start()
        assertEquals("Ausstehende Updates: 1", binding.pendingCountTextView.text.toString())
        assertEquals(context.getColor(android.R.color.holo_orange_dark), binding.pendingCountTextView.currentTextColor)

        // Offline: the update stays pending
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Kept so the network can be restored after going offline.
        val network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val failed = syncResult(binding)
        // Offline, the sync reports 0 of 1 sent with one failure, and the update stays in the
        // count.
        assertTrue(failed, failed.contains("⚠️ 0 von 1 Updates gesendet") && failed.contains("Fehlgeschlagen: 1"))
        confirm()
        assertEquals("Ausstehende Updates: 1", binding.pendingCountTextView.text.toString())

        connectivity.setActiveNetworkInfo(network)
        val sent = syncResult(binding)
        assertTrue(sent, sent.startsWith("✅ Alle 1 Updates gesendet") && sent.contains("Erfolgreich: 1"))
        val update = api.statusUpdates.single()
        assertEquals(listOf("340123450000000017", 22, 26, "Fehlt"),
            listOf(update.sscc, update.nveStatus, update.transportStatus, update.comment))
        confirm()
        assertEquals("Ausstehende Updates: 0", binding.pendingCountTextView.text.toString())
        assertEquals(context.getColor(android.R.color.holo_green_dark), binding.pendingCountTextView.currentTextColor)
        // With nothing pending the sync button is disabled.
        assertFalse(binding.syncButton.isEnabled)
    }

    @Test
    fun leavingTheScreenEndsTheSync() {
        StatusUpdater(context, null).saveUpdateLocally("340123450000000017", 13, 29, "", "")
        // Backlog 1 on loopback: the app's connection is queued and later accepted, but nothing is
        // ever answered.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { silent -> // a status API that never answers
            save(settings.copy(statusBaseUrl = "http://127.0.0.1:${silent.localPort}/"))
            val screen = Robolectric.buildActivity(SyncActivity::class.java).setup()
            bindingOf(screen.get(), ActivitySyncBinding::bind).syncButton.performClick()
            // Blocks until the app connects; the 10 s read timeout fails the test if the app never
            // closes the connection.
            val login = silent.accept().apply { soTimeout = 10_000 }
            // The screen goes away while its request still waits for an answer.
            screen.pause().stop().destroy()
            login.getInputStream().readBytes() // ends when the app closes the connection
        }
        // The interrupted sync leaves the update pending.
        assertEquals(1, pendingCount())
    }

    @Test
    fun clearsPendingUpdatesAndRefreshes() {
        val binding = start()
        // Disabled with nothing pending; the refresh picks up an update stored after the screen
        // opened.
        assertFalse(binding.clearPendingButton.isEnabled)
        StatusUpdater(context, null).saveUpdateLocally("340123450000000017", 13, 29, "", "")
        binding.refreshButton.performClick()
        assertEquals("Ausstehende Updates: 1", binding.pendingCountTextView.text.toString())

        binding.clearPendingButton.performClick()
        confirm()
        assertEquals("Ausstehende Updates: 0", binding.pendingCountTextView.text.toString())
        assertEquals(0, pendingCount())
    }

    @Test
    fun sendsLogsByEmailWithTheLogAttached() {
        AppLogger(context).logInfo("Tour 4711 geladen")
        start().sendLogsButton.performClick()
        // Sending logs asks for confirmation first.
        confirm()
        val chooser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, email.action)
        // The recipient is the error report address from the settings.
        assertArrayEquals(arrayOf("lager@depot.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val log = email.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.lorroto.entadescan.fileprovider/files/tour_scanner.log", log.toString())
        // The attached URI must be readable through the content resolver and hold the logged
        // entry.
        assertTrue(context.contentResolver.openInputStream(log)!!.reader().readText().contains("Tour 4711 geladen"))
    }
}
