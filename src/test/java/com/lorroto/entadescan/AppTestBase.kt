/*
 * Base for the Robolectric tests. Each test instance starts a fresh printer and web API on the
 * loopback interface and holds a port that refuses connections. Before the test runs, it saves
 * settings pointing at them. After the test everything is closed and the process-wide
 * uncaught-exception handler is put back. The helpers read app state the way the screens do and
 * poll for results that background work posts to the main looper.
 */
package com.lorroto.entadescan

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.lorroto.entadescan.api.StatusUpdater
import com.lorroto.entadescan.config.ConfigManager
import com.lorroto.entadescan.models.AppConfig
import com.lorroto.entadescan.stubs.PrinterStandIn
import com.lorroto.entadescan.stubs.WebApiStandIn
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The stand-ins of stubs/ on 127.0.0.1 and settings pointing at them, for each test */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected val context: Application = RuntimeEnvironment.getApplication()
    protected val printer = PrinterStandIn()
    /**
     * The credentials and organization given here equal those in settings, so a copy of settings
     * with one of them changed makes the API reject the login.
     */
    protected val api = WebApiStandIn(File("stubs/data/tours.json").readText(), "lager", "geheim", 1, "key-4711").start()
    /**
     * Captured before any activity installs its own handler, so stopStandIns can restore it for
     * the next test.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    // Reserved but not listening: connections to it are refused (a printer or server that is down)
    private val reserved = Socket().apply { bind(InetSocketAddress("127.0.0.1", 0)) }
    protected val deadPort get() = reserved.localPort
    protected val deadUrl get() = "http://127.0.0.1:$deadPort/"

    /**
     * Built anew on each read; tests vary one field with copy and compare the stored config
     * against it.
     */
    protected val settings: AppConfig
        get() = AppConfig(
            baseUrl = api.url, username = "lager", password = "geheim", organization = 1, apiKey = "key-4711",
            statusBaseUrl = api.url, statusUsername = "lager", statusPassword = "geheim", statusApiKey = "key-4711",
            printerIp = "127.0.0.1", printerPort = printer.port, updateCheckUrl = "${api.url}update.json",
            errorReportEmail = "lager@depot.example"
        )

    @Before
    fun saveSettings() {
        // Stored before each test body runs, so every screen the test builds loads these values.
        save(settings)
        // FileProvider keeps its roots across tests, while each test has new directories
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopStandIns() {
        api.close()
        printer.close()
        reserved.close()
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
    }

    /** The view binding of an activity's screen, as the activity made it */
    protected fun <T> bindingOf(activity: Activity, bind: (View) -> T): T =
        bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))

    protected fun save(config: AppConfig) = ConfigManager(context).saveConfig(config)

    /**
     * Empty text when the logger has not written yet or the file has been removed.
     */
    protected fun logText() = File(context.getExternalFilesDir(null), "tour_scanner.log").let { if (it.exists()) it.readText() else "" }

    protected fun pendingCount() = StatusUpdater(context, null).getPendingUpdatesCount()

    /**
     * Checks every 20 ms for up to 20 s, failing the test with "timed out". Idling the main looper
     * between checks runs callbacks that background work has posted; passing false holds them
     * back.
     */
    protected fun waitFor(idleMainLooper: Boolean = true, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            if (idleMainLooper) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs the action and waits for the next toast starting with the prefix */
    protected fun toastAfter(prefix: String = "", action: () -> Unit): String {
        // Counted before the action, so a toast shown earlier with the same prefix cannot satisfy
        // the wait.
        val shown = ShadowToast.shownToastCount()
        action()
        waitFor { ShadowToast.shownToastCount() > shown && ShadowToast.getTextOfLatestToast().startsWith(prefix) }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Null when no dialog has been shown or the latest one is not an AlertDialog.
     */
    protected fun latestDialog() = ShadowDialog.getLatestDialog() as? AlertDialog

    protected fun dialogTitle() =
        latestDialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    protected fun confirm() {
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs what the button's listener posted, so the views reflect the choice when confirm
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
