// Stand-in for a Zebra network printer (a device): accepts ZPL on a TCP port of 127.0.0.1 and keeps
// each connection's bytes as one received job, so what reached it can be read back.
package com.lorroto.entadescan.stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class PrinterStandIn : Closeable {

    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val connections = CopyOnWriteArrayList<Socket>()
    private val received = CopyOnWriteArrayList<ByteArrayOutputStream>()

    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "printer-stand-in") {
            while (true) {
                val socket = try {
                    server.accept()
                } catch (e: IOException) {
                    break // closed
                }
                val job = ByteArrayOutputStream()
                connections += socket
                received += job
                thread(isDaemon = true) {
                    try {
                        socket.getInputStream().copyTo(job)
                    } catch (e: IOException) {
                        // connection closed
                    }
                }
            }
        }
    }

    /** The ZPL of each print job received so far, oldest first */
    fun jobs(): List<String> = received.map { it.toString(Charsets.UTF_8) }

    override fun close() {
        server.close()
        connections.forEach { it.close() }
    }
}
