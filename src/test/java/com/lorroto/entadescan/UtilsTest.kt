/*
 * Tests crash handling and storage cleanup. A crash after the main screen is recreated must leave
 * one report file, start one email chooser, show a toast and still reach the handler installed
 * before. Low free space must trim the log, crash reports, pending updates and old cache files,
 * while plenty of space leaves them alone.
 */
package com.lorroto.entadescan

import android.content.Intent
import com.lorroto.entadescan.utils.StorageManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

class UtilsTest : AppTestBase() {

    @Test
    fun crashLeavesReportOpensEmailShowsToastAndHandsOn() {
        var handedOn: Throwable? = null
        var startedBeforeHandOn: Intent? = null // the process ends at the hand-on
        // Records what was started by the time the crash is handed on, proving the chooser comes
        // first.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e; startedBeforeHandOn = shadowOf(context).peekNextStartedActivity() }
        // Recreating builds a second MainActivity; the checks below still expect a single report
        // and a single started activity.
        Robolectric.buildActivity(MainActivity::class.java).setup().recreate() // as on turning the device
        val crash = IllegalStateException("Scanner getrennt")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        assertSame(crash, handedOn)
        val report = File(context.filesDir, "crash_reports").listFiles()!!.single().readText()
        assertTrue(report, report.contains("Type: java.lang.IllegalStateException\nMessage: Scanner getrennt"))
        val email = startedBeforeHandOn!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertSame(startedBeforeHandOn, shadowOf(context).nextStartedActivity)
        assertEquals(null, shadowOf(context).nextStartedActivity)
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("[Entladescan Error] Crash Report"))
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Nachricht: Scanner getrennt"))
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Ein Fehler ist aufgetreten.") == true }
    }

    @Test
    fun lowSpaceTrimsLogCrashReportsPendingUpdatesAndOldCache() {
        val files = context.getExternalFilesDir(null)
        // 30,000 lines of 200 bytes make 6,000,000 bytes, above the 5 MiB (5,242,880 bytes) that
        // the trimmed log and its backup must stay under.
        val log = File(files, "tour_scanner.log").apply { writeText(("x".repeat(199) + "\n").repeat(30_000)) }
        val crashDir = File(context.filesDir, "crash_reports").apply { mkdirs() }
        // Seven reports with rising timestamps; after cleanup the two oldest, crash_0 and crash_1,
        // are gone.
        repeat(7) { File(crashDir, "crash_$it.txt").apply { writeText("$it") }.setLastModified(1_000_000L * (it + 1)) }
        File(context.filesDir, "pending_status_updates.json")
            .writeText(JSONArray((0 until 502).map { JSONObject().put("ssccCode", "$it") }).toString())
        val oldCache = File(context.cacheDir, "alt.tmp").apply { writeText("alt") }
        // Eight days old, so cleanup removes it while the fresh file stays.
        oldCache.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000)
        val newCache = File(context.cacheDir, "neu.tmp").apply { writeText("neu") }
        val storage = StorageManager(context)

        ShadowStatFs.registerStats(context.filesDir, 100_000, 100_000, 100_000) // 400 MB free
        // With plenty of space free, nothing is touched.
        assertFalse(storage.checkAndCleanupStorage().cleaned)
        assertTrue(oldCache.exists())
        assertEquals(7, crashDir.list()!!.size)

        ShadowStatFs.registerStats(context.filesDir, 100_000, 1_000, 1_000) // 4 MB free
        assertTrue(storage.checkAndCleanupStorage().cleaned)
        assertTrue(log.length() + File(files, "tour_scanner.log.backup").length() < 5 * 1024 * 1024)
        assertEquals((2..6).map { "crash_$it.txt" }, crashDir.list()!!.sorted())
        assertEquals(500, pendingCount())
        assertEquals("2", JSONArray(File(context.filesDir, "pending_status_updates.json").readText())
            .getJSONObject(0).getString("ssccCode"))
        assertFalse(oldCache.exists())
        assertTrue(newCache.exists())
    }
}
