/*
 * Helpers for both test classes. TestPromise and settle turn a bridge promise into a blocking
 * result. echoPort and startNode give real local targets and proxy nodes, and socksRequest and
 * roundTrip play the tun engine as a SOCKS5 client of the relay.
 */
package com.miletor.vpn.vpn

import com.facebook.react.bridge.Promise
import java.io.DataInputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Records what a bridge call settles with: the resolved value, or the code it rejects with. */
class TestPromise : Promise {
    private val result = CompletableFuture<Any?>()
    override fun resolve(value: Any?) { result.complete(value) }
    /**
     * Only the code is kept, so a rejection compares equal to its code string; complete ignores
     * any later settle.
     */
    override fun reject(code: String, message: String?) { result.complete(code) }
    override fun reject(code: String, message: String?, throwable: Throwable?) { result.complete(code) }
    /**
     * Throws TimeoutException if nothing settles within 20 s.
     */
    fun get(): Any? = result.get(20, TimeUnit.SECONDS)
}

fun settle(call: (Promise) -> Unit): Any? = TestPromise().also(call).get()

/**
 * The port is free once this returns, so a connect there is refused unless something else takes
 * the port.
 */
fun freePort() = ServerSocket(0).use { it.localPort }

/** A local TCP target that sends back what it receives. */
val echoPort: Int by lazy {
    // Lazy, so one echo server serves the whole JVM and starts on first use.
    val server = ServerSocket(0)
    thread(isDaemon = true) {
        while (true) server.accept().let { thread(isDaemon = true) { it.use { s -> s.getInputStream().copyTo(s.getOutputStream()) } } }
    }
    server.localPort
}

/** Starts a real node on 127.0.0.1: microsocks for "socks5", else tinyproxy with BasicAuth. */
fun startNode(scheme: String, username: String = "", password: String = ""): Int {
    val port = freePort()
    val command = if (scheme != "socks5") {
        val config = File.createTempFile("tinyproxy", ".conf").apply { deleteOnExit() }
        config.writeText("Port $port\nListen 127.0.0.1\nBasicAuth $username $password\n")
        // -d keeps tinyproxy in the foreground, so destroying the process stops it.
        listOf("tinyproxy", "-d", "-c", config.path)
    } else {
        val auth = if (username.isEmpty()) listOf() else listOf("-u", username, "-P", password)
        listOf("microsocks", "-i", "127.0.0.1", "-p", "$port") + auth
    }
    val process = ProcessBuilder(command).redirectOutput(File("/dev/null")).redirectErrorStream(true).start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    // Polls up to 100 times, 50 ms apart, about 5 s, until the port accepts.
    repeat(100) {
        if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return port
        Thread.sleep(50)
    }
    error("$command did not start")
}

/** Asks the relay for the echo server, as the tun engine does: the SOCKS5 reply code and the socket. */
fun socksRequest(relayPort: Int, address: ByteArray, command: Int = 1): Pair<Int, Socket> {
    val socket = Socket("127.0.0.1", relayPort).apply { soTimeout = 10000 }
    val port = byteArrayOf((echoPort shr 8).toByte(), echoPort.toByte())
    // The greeting 05 01 00 and the request go in one write, without waiting for the method reply.
    socket.getOutputStream().write(byteArrayOf(5, 1, 0, 5, command.toByte(), 0) + address + port)
    // 12 bytes: the 2-byte method reply, then the 10-byte reply, whose REP sits at index 3
    // overall.
    return ByteArray(12).also { DataInputStream(socket.getInputStream()).readFully(it) }[3].toInt() to socket
}

fun Socket.roundTrip(text: String): String {
    getOutputStream().write(text.toByteArray())
    return String(ByteArray(text.length).also { DataInputStream(getInputStream()).readFully(it) })
}
