/*
 * Drives MainActivity through a tour: loading it from the web API, scanning SSCCs that print a
 * label and send a status update, and setting a shipment's status by hand. An update can fail
 * because the key is refused, the device is offline or the status API is down. In each case it is
 * kept pending and sent on a later resume or scan. Start-up is also covered: the crash handler is
 * installed and the update feed is checked. A newer feed leads to a download and an install
 * intent.
 */
package com.lorroto.entadescan

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.lorroto.entadescan.stubs.WebApiStandIn
import com.lorroto.entadescan.utils.CrashHandler
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class MainActivityTest : AppTestBase() {

    /**
     * Returns the controller so tests can pause and resume the same activity.
     */
    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Tour 4711 exists in the fixture; the result is the next toast, whatever its text.
     */
    private fun loadTour(activity: MainActivity, number: String = "4711") = toastAfter {
        activity.binding.tourNumberEditText.setText(number)
        activity.binding.loadTourButton.performClick()
    }

    /**
     * Waits for a toast beginning with SSCC, the prefix of the scan results checked here, so
     * unrelated toasts are skipped.
     */
    private fun scan(activity: MainActivity, sscc: String) = toastAfter("SSCC") {
        activity.binding.ssccEditText.setText(sscc)
        // The done action submits the field as pressing Done on the keyboard would.
        activity.binding.ssccEditText.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    private fun row(activity: MainActivity, position: Int): View {
        val list = activity.binding.shipmentsRecyclerView
        // Rows exist only once the RecyclerView has bound them, so this waits for layout.
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun rowStatus(activity: MainActivity, position: Int) =
        row(activity, position).findViewById<TextView>(R.id.statusTextView).text.toString()

    private val connectivity get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Test
    fun startInstallsCrashHandlerAndChecksForUpdatesOncePerDay() {
        // Same version code as the installed app (1), so no dialog is expected.
        api.updateFeed = WebApiStandIn.UpdateFeed(1, "1.0", "", File.createTempFile("app", ".apk"))
        start()
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
        waitFor { logText().contains("Update check: installed 1, available 1") }
        assertNull("same version: no update dialog", latestDialog())

        // A newer version the same day is not asked for again
        api.updateFeed = WebApiStandIn.UpdateFeed(2, "2.0", "", File.createTempFile("app", ".apk"))
        start()
        // Leaves time for a check to happen if one were going to; the log must still hold only the
        // first.
        Thread.sleep(500)
        waitFor { true }
        assertNull(latestDialog())
        assertEquals(1, Regex("Update check:").findAll(logText()).count())
    }

    @Test
    fun loadTourShowsInfoAndShipments() {
        val activity = start().get()
        assertEquals("Tour geladen", loadTour(activity))
        val info = activity.binding.tourInfoTextView.text.toString()
        // The info text carries the tour and a count of three shipments; the second row starts as
        // Offen.
        assertTrue(info, info.contains("Tour 4711") && info.contains("HH-EL 4711") && info.contains("Sendungen: 3"))
        waitFor { activity.binding.shipmentsRecyclerView.adapter!!.itemCount == 3 }
        assertEquals("Autohaus Schmidt", row(activity, 1).findViewById<TextView>(R.id.orderNameTextView).text)
        assertEquals("Offen", rowStatus(activity, 1))
    }

    @Test
    fun loadTourErrors() {
        val activity = start().get()
        assertEquals("Bitte Tournummer eingeben", loadTour(activity, ""))
        // Settings saved after the screen started apply to the next load. A wrong password fails
        // the login, and a base URL without a scheme fails with an error text while the tour info
        // stays empty.
        assertEquals("Tour nicht gefunden", loadTour(activity, "999"))
        save(settings.copy(password = "falsch"))
        assertEquals("Anmeldung fehlgeschlagen", loadTour(activity))
        save(settings.copy(baseUrl = "kein-server"))
        assertTrue(loadTour(activity).startsWith("Fehler: "))
        assertEquals("", activity.binding.tourInfoTextView.text.toString())
    }

    @Test
    fun scanPrintsLabelReportsStatusAndCompletesShipment() {
        val activity = start().get()
        loadTour(activity)
        assertEquals("SSCC 340123450000000017 gescannt, gedruckt und Status aktualisiert!",
            scan(activity, "340123450000000017"))
        // The first of two SSCCs in shipment LS-1001 prints label 1/2 and sends codes 13 and 29
        // with a fixed comment. The row stays Offen until the last one is scanned.
        val label = printer.jobs().single()
        assertTrue(label, label.contains("^FDLS-1001^FS") && label.contains("Bäckerei Müller") && label.contains("^FD1/2^FS"))
        val update = api.statusUpdates.single()
        assertEquals(listOf("340123450000000017", 13, 29, "Automatisch gesetzt nach Scan"),
            listOf(update.sscc, update.nveStatus, update.transportStatus, update.comment))
        assertEquals("Offen", rowStatus(activity, 0))

        // A scanner's trailing newline scans too; the last SSCC completes the shipment
        toastAfter("SSCC") { activity.binding.ssccEditText.setText("340123450000000024\n") }
        waitFor { rowStatus(activity, 0) == "Erhalten" }
        assertEquals(2, api.statusUpdates.size)
        assertTrue(printer.jobs()[1].contains("^FD2/2^FS"))
    }

    @Test
    fun scanErrors() {
        val activity = start().get()
        loadTour(activity)
        // An unknown code and an SSCC scanned a second time both give the not-found toast, with no
        // further print or update.
        assertEquals("SSCC 999 nicht gefunden", scan(activity, "999"))
        scan(activity, "340123450000000055")
        assertEquals("SSCC 340123450000000055 nicht gefunden", scan(activity, "340123450000000055"))
        assertEquals(1, printer.jobs().size)
        assertEquals(1, api.statusUpdates.size)

        // With the printer refused, the status update is neither sent nor kept pending: it follows
        // only a successful print.
        save(settings.copy(printerPort = deadPort))
        assertEquals("SSCC 340123450000000031: Druck fehlgeschlagen", scan(activity, "340123450000000031"))
        assertEquals(1, api.statusUpdates.size)
        assertEquals(0, pendingCount())
    }

    @Test
    fun refusedUpdateIsKeptPendingAndSentOnResume() {
        // The status API rejects this key, so the scan keeps its update locally.
        save(settings.copy(statusApiKey = "falsch"))
        val controller = start()
        loadTour(controller.get())
        assertTrue(scan(controller.get(), "340123450000000017").endsWith("Status-Update gespeichert für später."))
        assertEquals(1, pendingCount())
        assertTrue(api.statusUpdates.isEmpty())

        save(settings)
        // Restoring the key and resuming sends what was pending.
        controller.pause().resume()
        waitFor { pendingCount() == 0 }
        assertEquals("340123450000000017", api.statusUpdates.single().sscc)
    }

    @Test
    fun offlineUpdateIsKeptPendingAndSentAfterTheNextScan() {
        val activity = start().get()
        loadTour(activity)
        val network = connectivity.activeNetworkInfo
        // No active network makes the app treat itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertTrue(scan(activity, "340123450000000017").endsWith("Status-Update gespeichert für später."))
        assertEquals(1, pendingCount())

        shadowOf(connectivity).setActiveNetworkInfo(network)
        // Back online, the next successful scan also sends the earlier pending update, so both
        // SSCCs arrive.
        scan(activity, "340123450000000055")
        waitFor { pendingCount() == 0 }
        assertEquals(setOf("340123450000000017", "340123450000000055"), api.statusUpdates.map { it.sscc }.toSet())
    }

    @Test
    fun statusSetByHandIsSentAndShown() {
        val controller = start()
        val activity = controller.get()
        loadTour(activity)
        row(activity, 1).performClick()
        // Item 1 of the status list sets Beschädigt, sent with LS-1002 in the SSCC field and codes
        // 23 and 25; a photo dialog follows.
        val toast = toastAfter("Status") { latestDialog()!!.listView.performItemClick(null, 1, 1) }
        assertEquals("Status geändert zu: Beschädigt", toast)
        val update = api.statusUpdates.single()
        assertEquals(listOf("LS-1002", 23, 25, "Status manuell geändert in App"),
            listOf(update.sscc, update.nveStatus, update.transportStatus, update.comment))
        assertEquals("Fotos erforderlich", dialogTitle())
        waitFor { rowStatus(activity, 1) == "Beschädigt" }

        // With the status API down the change is kept pending
        save(settings.copy(statusBaseUrl = deadUrl))
        controller.pause().resume()
        row(activity, 0).performClick()
        // Item 2 sets Fehlend. With the status API refusing, the toast says it will sync later and
        // one update stays pending, while the row still changes.
        val offline = toastAfter("Status") { latestDialog()!!.listView.performItemClick(null, 2, 2) }
        assertEquals("Status geändert zu: Fehlend (wird später synchronisiert)", offline)
        assertEquals(1, pendingCount())
        waitFor { rowStatus(activity, 0) == "Fehlend" }
    }

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        val apk = File.createTempFile("app", ".apk").apply { writeText("APK 2.0") }
        // Version 2 beats the installed 1, so the update dialog opens.
        api.updateFeed = WebApiStandIn.UpdateFeed(2, "2.0", "Neue Etiketten", apk)
        start()
        waitFor { latestDialog() != null }
        assertEquals("Update verfügbar", dialogTitle())
        confirm()
        // Confirming starts the download in the background; the install intent follows once the
        // file is written.
        waitFor { shadowOf(context).peekNextStartedActivity() != null }
        val install = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The content URI comes from the app's FileProvider and names the fixed APK file.
        assertEquals("content://com.lorroto.entadescan.fileprovider/files/entladescan-update.apk", install.data.toString())
        assertEquals("APK 2.0", File(context.getExternalFilesDir(null), "entladescan-update.apk").readText())
    }

    @Test
    fun unreachableUpdateFeedLeavesAppRunning() {
        // A refused update feed is only logged: no dialog appears and the screen keeps running.
        save(settings.copy(updateCheckUrl = deadUrl))
        val activity = start().get()
        waitFor { logText().contains("Update check failed") }
        waitFor { true }
        assertNull(latestDialog())
        assertFalse(activity.isFinishing)
    }
}
