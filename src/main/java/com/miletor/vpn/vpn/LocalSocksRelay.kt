/*
 * Serves SOCKS5 on loopback and carries each CONNECT through an upstream proxy node. start spawns
 * an accept thread, and each client gets its own thread in serve. serve does a no-auth greeting,
 * reads the target and opens the upstream with dial, which protects the socket, connects and then
 * does a SOCKS5 or HTTP CONNECT handshake. serve then replies and pumps bytes both ways with copy,
 * one thread per direction, adding to txBytes and rxBytes. Every open socket sits in liveSockets,
 * so stop can close them all and end the blocked threads. verifyProxyTunnel uses dial alone to
 * time one handshake.
 */
package com.miletor.vpn.vpn

import android.util.Base64
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Local SOCKS5 endpoint for the tun engine. Each CONNECT it accepts is carried through the user's
 * proxy node, which speaks "socks5" or "http", and the bytes moved each way are counted.
 */
class LocalSocksRelay(
    private val host: String, private val port: Int, private val scheme: String,
    private val username: String, private val password: String, private val protect: (Socket) -> Boolean,
) {
    /** Bytes carried client to node (tx) and node to client (rx). */
    val txBytes = AtomicLong()
    val rxBytes = AtomicLong()

    @Volatile private var listener: ServerSocket? = null
    /**
     * A concurrent set, because serve threads add and remove sockets while stop iterates over it.
     */
    private val liveSockets: MutableSet<Socket> = ConcurrentHashMap.newKeySet()

    /** Listens on 127.0.0.1 on a free port and returns that port. */
    fun start(): Int {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the relay
        // unreachable from other hosts.
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        listener = server
        thread(isDaemon = true, name = "MileTorRelay") {
            while (true) {
                // accept throws once stop closes the server socket, and that is the only way this
                // loop ends.
                val client = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true, name = "MileTorRelayClient") { serve(client) }
            }
        }
        return server.localPort
    }

    /** Closes the listener and every live connection. */
    fun stop() {
        runCatching { listener?.close() }
        listener = null
        liveSockets.forEach { runCatching { it.close() } }
        liveSockets.clear()
    }

    private fun serve(client: Socket) {
        liveSockets += client
        var upstream: Socket? = null
        try {
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            // Greeting: VER NMETHODS METHODS; the local engine needs no authentication.
            if (input.readUnsignedByte() != 5) return
            // The offered methods are read and ignored, and the answer is always method 0.
            input.readExactly(input.readUnsignedByte())
            output.write(byteArrayOf(5, 0))
            // Request: VER CMD RSV, then the target address and port.
            val command = input.readExactly(3)[1].toInt()
            // The address is read before the command is checked, so an unknown ATYP answers 8 even
            // when the command is not CONNECT.
            val target = readAddress(input) ?: return reply(output, 8) // address type not supported
            // Reply 7 goes out as 05 07 00 01 followed by six zero bytes.
            if (command != 1) return reply(output, 7) // only CONNECT: command not supported
            // Any dial failure, such as refused credentials or a declined protect, answers 1
            // (general failure).
            val node = try { dial(target, CONNECT_TIMEOUT_MS) } catch (_: Exception) { return reply(output, 1) }
            upstream = node
            liveSockets += node
            reply(output, 0)
            // tx runs on a new thread and rx runs on this one. When the node side ends, the
            // finally below closes both sockets, which also ends the tx copy.
            thread(isDaemon = true, name = "MileTorRelayTx") { copy(client, node, txBytes) }
            copy(node, client, rxBytes)
        } catch (_: IOException) {
        } finally {
            for (socket in listOfNotNull(client, upstream)) {
                runCatching { socket.close() }
                liveSockets -= socket
            }
        }
    }

    /** VER REP RSV, then an empty IPv4 bind address and port. */
    private fun reply(output: OutputStream, code: Int) = output.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))

    /** Copies until either side ends, then half-closes the receiving side. */
    private fun copy(from: Socket, to: Socket, counter: AtomicLong) {
        val buffer = ByteArray(16 * 1024)
        // Errors, such as a socket closed by stop or by the other direction's finally, simply end
        // the copy.
        runCatching {
            val input = from.getInputStream()
            val output = to.getOutputStream()
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                counter.addAndGet(read.toLong())
                output.write(buffer, 0, read)
            }
        }
        // Sends FIN so that the peer sees end of stream while the opposite direction keeps
        // flowing.
        runCatching { to.shutdownOutput() }
    }

    /** Opens a socket to the node and has it connect to [target], whose bytes the socket then carries. */
    private fun dial(target: InetSocketAddress, timeoutMs: Int): Socket {
        val socket = Socket()
        try {
            // Bound first so that the socket has a descriptor to protect from the tun route.
            socket.bind(InetSocketAddress(0))
            // A protect that returns false fails the dial, and serve then answers 1.
            if (!protect(socket)) throw IOException("The upstream socket could not be protected.")
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            // The timeout bounds each handshake read. It is cleared below, so an idle tunnel is
            // never cut by it.
            socket.soTimeout = timeoutMs
            val input = DataInputStream(socket.getInputStream())
            when (scheme) {
                "socks5" -> socksConnect(input, socket.getOutputStream(), target)
                "http" -> httpConnect(input, socket.getOutputStream(), target)
                else -> throw IOException("Unsupported proxy scheme: $scheme")
            }
            socket.soTimeout = 0
            return socket
        } catch (error: Exception) {
            socket.close()
            throw error
        }
    }

    private fun socksConnect(input: DataInputStream, output: OutputStream, target: InetSocketAddress) {
        // Username/password authentication (RFC 1929) is offered only when a username is set.
        val method = if (username.isEmpty()) 0 else 2
        output.write(byteArrayOf(5, 1, method.toByte()))
        // Both bytes must match: a node that answers with another method, such as 0xFF for none
        // acceptable, fails the dial.
        if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != method) {
            throw IOException("The SOCKS5 node refused the authentication method.")
        }
        if (method == 2) {
            val user = username.toByteArray()
            val pass = password.toByteArray()
            // The RFC 1929 request is VER 1, ULEN, UNAME, PLEN, PASSWD, and success is VER 1 with
            // STATUS 0.
            output.write(byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass)
            if (input.readUnsignedByte() != 1 || input.readUnsignedByte() != 0) {
                throw IOException("The SOCKS5 node refused the username or password.")
            }
        }
        // A resolved target goes as ATYP 1 or 4 with its raw bytes. An unresolved target has a
        // null address and goes as ATYP 3, so the node resolves the name: localhost becomes 03 09
        // and its nine bytes.
        val address = when (val ip = target.address) {
            is Inet4Address -> byteArrayOf(1) + ip.address
            is Inet6Address -> byteArrayOf(4) + ip.address
            else -> target.hostString.toByteArray().let { byteArrayOf(3, it.size.toByte()) + it }
        }
        val targetPort = byteArrayOf((target.port shr 8).toByte(), target.port.toByte())
        output.write(byteArrayOf(5, 1, 0) + address + targetPort)
        val answer = input.readExactly(3)
        // REP must be 0. readAddress consumes the bound address and port, so none of the reply
        // leaks into the tunnel.
        if (answer[0].toInt() != 5 || answer[1].toInt() != 0 || readAddress(input) == null) {
            throw IOException("The SOCKS5 node could not connect to $target.")
        }
    }

    private fun httpConnect(input: DataInputStream, output: OutputStream, target: InetSocketAddress) {
        // IPv6 literals are bracketed so that the colon before the port stays unambiguous.
        val hostPart = if (target.address is Inet6Address) "[${target.hostString}]" else target.hostString
        val authority = "$hostPart:${target.port}"
        val request = StringBuilder("CONNECT $authority HTTP/1.1\r\nHost: $authority\r\n")
        if (username.isNotEmpty()) {
            // NO_WRAP keeps the Base64 on one header line; ann and pw give YW5uOnB3.
            val credentials = Base64.encodeToString("$username:$password".toByteArray(), Base64.NO_WRAP)
            request.append("Proxy-Authorization: Basic $credentials\r\n")
        }
        output.write(request.append("\r\n").toString().toByteArray())
        // A status line such as "HTTP/1.1 200 OK", then headers up to a blank line.
        val status = input.readHttpLine()
        // The second token must start with 2: HTTP/1.1 200 passes and 407 fails, and a line with
        // no space gives null and fails.
        if (status.split(' ').getOrNull(1)?.startsWith("2") != true) throw IOException("The HTTP node answered: $status")
        // Skips the headers up to the blank line, leaving the stream at the first tunnel byte.
        while (input.readHttpLine().isNotEmpty()) Unit
    }

    companion object {
        /** Where verifyProxyTunnel asks the node to connect; a setting, so that runs can move it. */
        @Volatile var probeHost = "www.google.com"
        @Volatile var probePort = 443

        private const val CONNECT_TIMEOUT_MS = 10000

        /** Connects through the node to the probe target: the elapsed ms (at least 1), or -1 on any failure. */
        fun verifyProxyTunnel(
            host: String, port: Int, scheme: String, username: String, password: String,
            timeoutMs: Int, protect: (Socket) -> Boolean,
        ): Int {
            val startTime = System.currentTimeMillis()
            // Any failure, from a declined protect to a refused handshake or a timeout, gives -1.
            // A success counts as at least 1, so it stays positive even under a millisecond.
            return try {
                // A relay that is never started and serves only for its dial. The socket closes
                // right after the handshake, so no data crosses it.
                LocalSocksRelay(host, port, scheme, username, password, protect)
                    .dial(InetSocketAddress.createUnresolved(probeHost, probePort), timeoutMs).close()
                (System.currentTimeMillis() - startTime).toInt().coerceAtLeast(1)
            } catch (_: Exception) {
                -1
            }
        }

        /** Reads ATYP (1 IPv4, 3 domain, 4 IPv6), the address and the port; null for another type. */
        private fun readAddress(input: DataInputStream): InetSocketAddress? = when (input.readUnsignedByte()) {
            1 -> InetSocketAddress(InetAddress.getByAddress(input.readExactly(4)), input.readUnsignedShort())
            4 -> InetSocketAddress(InetAddress.getByAddress(input.readExactly(16)), input.readUnsignedShort())
            3 -> {
                // A length byte, then the name, which is left unresolved so that dial passes the
                // name on to the node.
                val name = String(input.readExactly(input.readUnsignedByte()), Charsets.US_ASCII)
                InetSocketAddress.createUnresolved(name, input.readUnsignedShort())
            }
            else -> null
        }

        private fun DataInputStream.readExactly(count: Int) = ByteArray(count).also { readFully(it) }

        /** Reads one line byte by byte, so that no tunnel bytes after it are consumed. */
        private fun DataInputStream.readHttpLine(): String {
            val line = StringBuilder()
            while (true) {
                val next = readUnsignedByte()
                // A line ends at LF, and a trailing CR is dropped. Each byte becomes one char, and
                // end of stream throws EOFException from readUnsignedByte.
                if (next == '\n'.code) return line.trimEnd('\r').toString()
                line.append(next.toChar())
            }
        }
    }
}
