/*
 * Builds ZPL label text and sends it to a networked Zebra printer over a raw TCP socket, with
 * retries and a fallback label. printLabel sanitizes the delivery fields, renders them into a
 * rotated landscape layout and hands the string to sendToPrinter. If that send fails or throws, it
 * sends a one-line test label instead, but still reports false. testPrinter and terminalTest skip
 * the layout path and send their own fixed test labels through the same sender. The class holds no
 * state between calls apart from its constants, and an optional AppLogger receives a copy of every
 * step.
 */
package com.lorroto.entadescan.printer

import android.util.Log
import com.lorroto.entadescan.utils.AppLogger
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ZPL printing functionality
 * Generates and sends ZPL labels directly to Zebra printers
 */
class ZplPrinter {

    companion object {
        private const val TAG = "ZplPrinter"
        /**
         * Milliseconds, used both as the connect timeout and as the read timeout, so one connect
         * attempt can block for up to 10 s.
         */
        private const val SOCKET_TIMEOUT = 10000
    }

    /**
     * Print a delivery label using ZPL
     */
    fun printLabel(
        printerIp: String,
        printerPort: Int,
        deliveryDate: String,
        colliCurrent: Int,
        colliTotal: Int,
        externalNumber: String,
        recipientName: String,
        transportType: String = "",
        logger: AppLogger? = null
    ): Boolean {
        Log.i(TAG, "Starting label print to $printerIp:$printerPort")
        Log.i(TAG, "Label data: Date=$deliveryDate, Colli=$colliCurrent/$colliTotal, Order=$externalNumber, Recipient=$recipientName, Transport=$transportType")

        // Any exception raised inside this block, for example from label generation or from the
        // logger, goes to the catch below, which tries the test label once more.
        return try {
            Log.i(TAG, "=== STARTING PRINT JOB ===")
            Log.i(TAG, "Print parameters: IP=$printerIp:$printerPort, Date=$deliveryDate, Colli=$colliCurrent/$colliTotal, Order=$externalNumber, Recipient=$recipientName, Transport=$transportType")

            // Generate the full label ZPL
            val zpl = generateZplLabel(deliveryDate, colliCurrent, colliTotal, externalNumber, recipientName, transportType)
            // Logs the whole label payload at debug level, including the recipient name and order
            // number.
            Log.d(TAG, "Generated full ZPL data: $zpl")
            logger?.logPrintAttempt(printerIp, printerPort, zpl)
            logger?.logInfo("=== FULL LABEL ATTEMPT ===")
            logger?.logInfo("ZPL Length: ${zpl.length} characters")
            logger?.logInfo("ZPL Preview: ${zpl.take(100)}${if (zpl.length > 100) "..." else ""}")

            // Send directly to printer
            val success = sendToPrinter(printerIp, printerPort, zpl, logger)

            // True is returned only when the real delivery label reached the printer; each later
            // path ends in false.
            if (success) {
                Log.i(TAG, "Full label successfully printed to $printerIp:$printerPort")
                logger?.logInfo("=== FULL LABEL SUCCESS ===")
                return true
            }

            // If full label failed, try a simple test label as fallback
            Log.w(TAG, "Full label failed, trying simple test label...")
            logger?.logWarning("Full label failed, attempting fallback")

            // Try simple ZPL with single field
            logger?.logInfo("=== SIMPLE LABEL ATTEMPT ===")
            // The fallback uses the raw deliveryDate, because generateSimpleTestLabel does its own
            // formatting.
            val simpleZpl = generateSimpleTestLabel(deliveryDate)
            Log.d(TAG, "Generated simple ZPL data: $simpleZpl")
            logger?.logPrintAttempt(printerIp, printerPort, simpleZpl)

            val simpleSuccess = sendToPrinter(printerIp, printerPort, simpleZpl, logger)

            if (simpleSuccess) {
                Log.i(TAG, "Simple test label successfully printed to $printerIp:$printerPort")
                logger?.logInfo("=== SIMPLE LABEL SUCCESS ===")
                return false // Only a test label: the delivery label is not printed
            } else {
                Log.e(TAG, "Both full and simple labels failed")
                logger?.logError("=== ALL PRINT ATTEMPTS FAILED ===")
                logger?.logError("Printer: $printerIp:$printerPort")
                logger?.logError("Full ZPL length: ${zpl.length}")
                logger?.logError("Simple ZPL length: ${simpleZpl.length}")
            }

            // Control reaches here only when both sends failed, and success was false at the check
            // above, so this returns false.
            success

        } catch (e: Exception) {
            // Network failures seldom land here, because sendToPrinter catches its own exceptions
            // and returns false.
            val errorMessage = "Failed to print label: ${e.message}"
            Log.e(TAG, errorMessage, e)
            logger?.logError("=== PRINT EXCEPTION OCCURRED ===", e)
            logger?.logError("Exception type: ${e.javaClass.simpleName}")
            logger?.logError("Exception message: ${e.message}")
            logger?.logError("Printer: $printerIp:$printerPort")

            // Try fallback immediately on exception
            try {
                logger?.logInfo("=== EXCEPTION FALLBACK ATTEMPT ===")
                val simpleZpl = generateSimpleTestLabel(deliveryDate)
                Log.d(TAG, "Exception fallback - trying simple ZPL: $simpleZpl")
                logger?.logPrintAttempt(printerIp, printerPort, simpleZpl)

                val fallbackSuccess = sendToPrinter(printerIp, printerPort, simpleZpl, logger)
                if (fallbackSuccess) {
                    logger?.logInfo("=== EXCEPTION FALLBACK SUCCESS ===")
                } else {
                    logger?.logError("=== EXCEPTION FALLBACK FAILED ===")
                }
                // Returns false whether the fallback print worked or not, so the caller can tell
                // that no delivery label was printed.
                return false // Only a test label, if any: the delivery label is not printed
            } catch (fallbackException: Exception) {
                Log.e(TAG, "Fallback also failed: ${fallbackException.message}", fallbackException)
                logger?.logError("=== EXCEPTION FALLBACK FAILED ===", fallbackException)
                logger?.logError("Fallback exception: ${fallbackException.message}")
                return false
            }
        }
    }

    /**
     * Generate ZPL data for Zebra thermal printers - landscape layout
     * Uses ^FWR to render text rotated 90° clockwise for landscape reading
     */
    private fun generateZplLabel(
        deliveryDate: String,
        colliCurrent: Int,
        colliTotal: Int,
        externalNumber: String,
        recipientName: String,
        transportType: String
    ): String {
        // Sanitize text inputs to ensure valid ZPL data
        val safeDeliveryDate = sanitizeZplText(deliveryDate.trim())
        // Negative counts are clamped: current becomes 0 and total becomes 1, so -2/-5 prints as
        // 0/1. A total of 0 passes unchanged.
        val safeColliCurrent = if (colliCurrent >= 0) colliCurrent else 0
        val safeColliTotal = if (colliTotal >= 0) colliTotal else 1
        // The cut happens after sanitizing, so the 25 characters are counted on the cleaned text.
        // An input that cleans to empty still prints as N/A.
        val safeExternalNumber = sanitizeZplText(externalNumber.trim()).take(25) // Max 25 chars
        val safeRecipientName = sanitizeZplText(recipientName.trim()).take(25) // Max 25 chars
        val safeTransportType = sanitizeZplText(transportType.trim()).take(20) // Max 20 chars

        // Layout with ^FWR rotation for landscape reading
        val zpl = generateLandscapeLabel(safeDeliveryDate, safeColliCurrent, safeColliTotal, safeExternalNumber, safeRecipientName, safeTransportType)

        // Debug logging for troubleshooting
        Log.d(TAG, "=== DEBUG ZPL GENERATION ===")
        Log.d(TAG, "Original date: '$deliveryDate' -> Safe: '$safeDeliveryDate'")
        Log.d(TAG, "Original colli: $colliCurrent/$colliTotal -> Safe: $safeColliCurrent/$safeColliTotal")
        Log.d(TAG, "Original order: '$externalNumber' -> Safe: '$safeExternalNumber'")
        Log.d(TAG, "Original recipient: '$recipientName' -> Safe: '$safeRecipientName'")
        Log.d(TAG, "Original transport: '$transportType' -> Safe: '$safeTransportType'")
        Log.d(TAG, "Generated ZPL: $zpl")
        Log.d(TAG, "ZPL length: ${zpl.length}")
        // Logs the UTF-8 bytes as signed decimal values, which helps spot non-ASCII characters in
        // the payload.
        Log.d(TAG, "ZPL bytes: ${zpl.toByteArray().contentToString()}")
        Log.d(TAG, "=== END DEBUG ===")

        return zpl
    }

    /**
     * Generate landscape label layout with ^FWR rotation for landscape reading
     */
    private fun generateLandscapeLabel(
        deliveryDate: String,
        colliCurrent: Int,
        colliTotal: Int,
        externalNumber: String,
        recipientName: String,
        transportType: String
    ): String {
        // Canvas: Width 1218, Length 812

        return """
            ^XA
            ^PW1218
            ^LL812
            ^LH0,0
            ^CI28
            ^FWR

            ^FO0,40^FB1218,1,0,C^CF0,180^FD$deliveryDate^FS

            ^FO350,450^BCR,140,Y,Y,N^FD$externalNumber^FS
            ^FO550,050^CF0,60^FD$colliCurrent/$colliTotal^FS

            ^FO650,250^CF0,60^FD$transportType^FS

            ^FO250,300^CF0,70^FD$recipientName^FS

            ^FO550,800^CF0,60^FD$externalNumber^FS

            ^XZ
        """.trimIndent()
    }

    /**
     * Sanitize text for safe use in ZPL commands
     */
    private fun sanitizeZplText(text: String): String {
        // Cleans the text in a fixed order. The ZPL control characters ^, ~ and backslash become
        // underscores, everything except letters, digits, whitespace and . - _ / is dropped,
        // whitespace runs collapse and the ends are trimmed. Example: "A^B  ~C#" becomes "A_B _C".
        // Text that ends up empty returns "N/A".
        return text
            .replace("^", "_")  // Replace ZPL command characters
            .replace("~", "_")
            .replace("\\", "_")
            .filter { char ->
                // Keep only alphanumeric, spaces, and safe punctuation
                char.isLetterOrDigit() || char.isWhitespace() || char in ".-_/"
            }
            .replace("\\s+".toRegex(), " ")  // Replace multiple spaces with single space
            .trim()
            .ifEmpty { "N/A" }  // Fallback for empty strings
    }

    /**
     * Generate a simple one-field fallback label
     */
    private fun generateSimpleTestLabel(deliveryDate: String): String {
        // A fixed layout in normal orientation with font 0 at 30 dots, which sends only the date.
        return "^XA^FO50,50^A0N,30,30^FDTest: $deliveryDate^FS^XZ"
    }

    /**
     * Send ZPL data directly to printer via raw socket
     */
    private fun sendToPrinter(printerIp: String, printerPort: Int, zplData: String, logger: AppLogger? = null): Boolean {
        // Kept outside the loop so that the catch block can close the socket from the attempt that
        // failed.
        var socket: Socket? = null
        val maxRetries = 3
        val retryDelayMs = 500L

        // Makes up to 3 attempts, with a 500 ms pause after each of the first two failures. The
        // non-local return inside the lambda leaves sendToPrinter directly on success or on the
        // final failure.
        repeat(maxRetries) { attempt ->
            try {
                Log.d(TAG, "Connecting to printer at $printerIp:$printerPort (Attempt ${attempt + 1}/$maxRetries)")
                logger?.logNetworkDetails(printerIp, printerPort, SOCKET_TIMEOUT, true)

                // Create socket and connect with timeout
                val printerSocket = Socket()
                socket = printerSocket
                // connect runs before soTimeout is set, so the 10 s limit here covers only
                // connection setup; the next line then bounds blocking reads.
                printerSocket.connect(InetSocketAddress(printerIp, printerPort), SOCKET_TIMEOUT)
                printerSocket.soTimeout = SOCKET_TIMEOUT
                printerSocket.tcpNoDelay = true // Disable Nagle's algorithm for faster sending

                Log.d(TAG, "Connected to printer successfully on attempt ${attempt + 1}")
                logger?.logPrinterConnection(printerIp, printerPort, true)

                // Send ZPL data
                val outputStream: OutputStream = printerSocket.getOutputStream()
                // UTF-8 matches the ^CI28 encoding in the landscape label.
                val zplBytes = zplData.toByteArray(StandardCharsets.UTF_8)

                Log.d(TAG, "Sending ${zplBytes.size} bytes to printer")

                // Send entire ZPL data at once
                outputStream.write(zplBytes)
                // A failed write or flush here is handled like a connection failure: the socket is
                // closed and the whole payload is sent again on the next attempt.
                outputStream.flush()

                // Send an additional ^XZ to terminate the job
                Thread.sleep(300)
                // The label string already ends in ^XZ. After a 300 ms pause a further ^XZ is
                // written, so the printer receives two terminators.
                val xzCommand = "^XZ".toByteArray(StandardCharsets.UTF_8)
                outputStream.write(xzCommand)
                outputStream.flush()
                
                // Wait a moment to ensure data is processed
                Thread.sleep(200)
                // Closes only after a 200 ms wait, so a successful attempt takes at least 500 ms
                // of sleep on top of network time.
                printerSocket.close()

                Log.d(TAG, "Data sent to printer successfully on attempt ${attempt + 1}")
                logger?.logPrinterDataTransfer(printerIp, printerPort, zplBytes.size, true)
                return true

            } catch (e: Exception) {
                Log.w(TAG, "Printer connection attempt ${attempt + 1} failed: ${e.message}")
                logger?.logPrinterConnection(printerIp, printerPort, false, e.message ?: "Connection failed")

                // Clean up socket on failure
                try {
                    // Closing an already closed or unconnected socket is harmless. Errors from
                    // close are only logged so that the retry loop can go on.
                    socket?.close()
                } catch (closeException: Exception) {
                    Log.w(TAG, "Error closing failed socket: ${closeException.message}")
                }

                // With maxRetries = 3, attempts 0 and 1 sleep and retry, and attempt 2 logs the
                // final error and returns false.
                if (attempt < maxRetries - 1) {
                    Thread.sleep(retryDelayMs) // Wait before retry
                } else {
                    val errorMessage = "Network error after $maxRetries attempts: ${e.message ?: "Unknown network error"}"
                    Log.e(TAG, errorMessage, e)
                    logger?.logPrinterConnection(printerIp, printerPort, false, errorMessage)
                    // The failure log reports zplData.length in characters, while the success log
                    // reports the size in UTF-8 bytes, so the two counts differ for non-ASCII
                    // text.
                    logger?.logPrinterDataTransfer(printerIp, printerPort, zplData.length, false, errorMessage)
                    return false
                }
            }
        }

        // Only there to satisfy the compiler, since every attempt either returns true or, on the
        // last try, returns false.
        return false
    }

    /**
     * Get current date formatted for the label
     */
    fun getCurrentDate(): String {
        // Formats the current device date as two-digit day, two-digit month and four-digit year,
        // separated by dots. A new SimpleDateFormat is made on each call, so no formatter is
        // shared between threads.
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN)
        val currentDate = sdf.format(Date())
        Log.d(TAG, "Generated current date: '$currentDate'")
        return currentDate
    }
    
    /**
     * Test printer connection with a simple ZPL test label
     */
    fun testPrinter(printerIp: String, printerPort: Int, logger: AppLogger? = null): Boolean {
        Log.i(TAG, "Testing printer connection to $printerIp:$printerPort")
        
        // Create a simple test ZPL
        val testZpl = """^XA^FO50,50^A0N,30,30^FDTest Drucker^FS^FO50,90^A0N,30,30^FDIP: $printerIp^FS^FO50,130^A0N,30,30^FDPort: $printerPort^FS^XZ"""
        
        // Unlike printLabel, this test has no fallback; the result is simply whether sendToPrinter
        // got the bytes out.
        logger?.logPrintAttempt(printerIp, printerPort, testZpl)
        
        return sendToPrinter(printerIp, printerPort, testZpl, logger)
    }
    
    /**
     * Terminal test with console output
     */
    fun terminalTest(printerIp: String, printerPort: Int): Boolean {
        // Writes to standard output instead of Logcat, so this output shows only where stdout is
        // visible, such as a console run.
        println("=== DRUCKER-TEST START ===")
        println("Drucker-IP: $printerIp")
        println("Drucker-Port: $printerPort")
        println("Teste Verbindung...")
        
        // Puts today's date, from getCurrentDate, on the label in the line after the address.
        val testZpl = """^XA^FO50,50^A0N,40,40^FDTERMINAL TEST^FS^FO50,100^A0N,30,30^FDIP: $printerIp:$printerPort^FS^FO50,140^A0N,30,30^FDZeit: ${getCurrentDate()}^FS^XZ"""
        
        Log.i(TAG, "Terminal test to $printerIp:$printerPort")
        Log.i(TAG, "Test ZPL: $testZpl")
        
        // Passes no logger, so the only traces are the console lines and the Logcat messages
        // inside sendToPrinter.
        val success = sendToPrinter(printerIp, printerPort, testZpl, null)
        
        if (success) {
            println("✅ DRUCKER-TEST ERFOLGREICH!")
            println("Das Etikett sollte jetzt gedruckt werden.")
        } else {
            println("❌ DRUCKER-TEST FEHLGESCHLAGEN!")
            println("Überprüfen Sie:")
            println("- Drucker-IP und Port")
            println("- Netzwerkverbindung") 
            println("- Drucker ist eingeschaltet")
        }
        
        println("=== DRUCKER-TEST ENDE ===")
        // The result means only that the bytes were sent and the socket closed without an error.
        // The printer sends back no reply, so this does not confirm that a label was printed.
        return success
    }
}
