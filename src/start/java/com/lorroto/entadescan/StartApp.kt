/*
 * Saves a configuration that points the web API, the status API, the printer and the update check
 * at servers opened locally, then launches the launcher activity as the system would. Tour loading
 * and scanning are driven through MainActivity's binding, and each step waits for the toast it
 * produces. Afterwards it prints the print jobs and status updates the servers received, draws the
 * window into a PNG and closes both servers.
 */
package com.lorroto.entadescan

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.inputmethod.EditorInfo
import com.lorroto.entadescan.config.ConfigManager
import com.lorroto.entadescan.models.AppConfig
import com.lorroto.entadescan.stubs.PrinterStandIn
import com.lorroto.entadescan.stubs.WebApiStandIn
import java.io.File
import java.util.logging.Level
import java.util.logging.Logger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The app's start: runs Entladescan in its host, Robolectric, against the stand-ins of stubs/ on
 * 127.0.0.1, and writes a screenshot of its screen. -Dtour=N loads a tour, -Dscan=SSCC,SSCC scans.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    // OkHttp's HTTP log stays out of the console (a kept reference holds the level)
    private val httpLog = Logger.getLogger("okhttp3").apply { level = Level.WARNING }

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val printer = PrinterStandIn()
        // The credentials, organization and key given here are the same values saved into the
        // config below.
        val api = WebApiStandIn(File("stubs/data/tours.json").readText(), "lager", "geheim", 1, "key-4711").start()
        // Saved before the activity is built, because StatusUpdater reads these settings in its
        // constructor.
        ConfigManager(context).saveConfig(
            AppConfig(
                baseUrl = api.url, username = "lager", password = "geheim", organization = 1, apiKey = "key-4711",
                statusBaseUrl = api.url, statusUsername = "lager", statusPassword = "geheim", statusApiKey = "key-4711",
                printerIp = "127.0.0.1", printerPort = printer.port, updateCheckUrl = "${api.url}update.json"
            )
        )

        // As the launcher does
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Resolves the launcher activity from the manifest; the cast below fails if that activity
        // is not MainActivity.
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        // setup() takes the activity through create, start and resume and makes it visible.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get() as MainActivity
        // With a condition that is already true, this runs a single idle-and-sleep pass, because
        // waitFor checks the condition after its body.
        waitFor { true }

        System.getProperty("tour")?.let { tour ->
            activity.binding.tourNumberEditText.setText(tour)
            activity.binding.loadTourButton.performClick()
            // Waits for the first toast, which is taken as the result of loading the tour.
            waitFor { ShadowToast.shownToastCount() > 0 }
            println("Tour $tour: ${ShadowToast.getTextOfLatestToast()}")
        }
        System.getProperty("scan")?.split(",")?.forEach { sscc ->
            val toasts = ShadowToast.shownToastCount()
            activity.binding.ssccEditText.setText(sscc)
            activity.binding.ssccEditText.onEditorAction(EditorInfo.IME_ACTION_DONE)
            waitFor { ShadowToast.shownToastCount() > toasts && ShadowToast.getTextOfLatestToast().startsWith("SSCC") }
            println("Scan $sscc: ${ShadowToast.getTextOfLatestToast()}")
        }
        printer.jobs().forEach { println("Printer stand-in received:\n$it") }
        api.statusUpdates.forEach { println("Status API stand-in received: $it") }

        val screen = activity.window.decorView
        // Uses the decor view's laid-out size; a width or height of zero makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory.
        val file = File("target/entladescan-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Entladescan started; screenshot: ${file.absolutePath}")
        api.close()
        printer.close()
    }

    /**
     * Each pass drains the main looper and then sleeps 50 ms, so background work can post back.
     * The loop runs at least once and stops when the condition holds or after 30 s, about 600
     * passes. On timeout it returns without failing.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (!condition() && System.currentTimeMillis() < deadline)
    }
}
