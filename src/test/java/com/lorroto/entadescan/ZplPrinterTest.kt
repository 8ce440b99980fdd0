package com.lorroto.entadescan

import com.lorroto.entadescan.printer.ZplPrinter
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ZplPrinterTest : AppTestBase() {

    /**
     * Swaps System.out for a UTF-8 buffer during the call and restores it in finally, even if
     * terminalTest throws.
     */
    private fun terminalTest(port: Int): Pair<Boolean, String> {
        val console = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(console, true, "UTF-8"))
        try {
            return ZplPrinter().terminalTest("127.0.0.1", port) to console.toString("UTF-8")
        } finally {
            System.setOut(out)
        }
    }

    @Test
    fun terminalTestPrintsItsReport() {
        val (success, report) = terminalTest(printer.port)
        assertTrue(success)
        assertTrue(report, report.contains("Drucker-Port: ${printer.port}\n") && report.contains("✅ DRUCKER-TEST ERFOLGREICH!"))
        assertTrue(printer.jobs().single().contains("^FDTERMINAL TEST^FS"))

        val (failed, failure) = terminalTest(deadPort)
        assertEquals(false, failed)
        assertTrue(failure, failure.contains("❌ DRUCKER-TEST FEHLGESCHLAGEN!"))
    }

    @Test
    fun printerConnectionIsClosedAfterTheJob() {
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { printer ->
            assertTrue(terminalTest(printer.localPort).first)
            // The connection waits in the backlog until terminalTest returns. readBytes ends only
            // when the printer closes the connection, and soTimeout makes a connection left open
            // fail the test rather than hang.
            val connection = printer.accept().apply { soTimeout = 10_000 }
            assertTrue(connection.getInputStream().readBytes().toString(Charsets.UTF_8).endsWith("^XZ^XZ"))
        }
    }
}
