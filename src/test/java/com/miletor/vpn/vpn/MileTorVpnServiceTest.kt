package com.miletor.vpn.vpn

import android.app.Notification
import com.facebook.react.bridge.JavaOnlyMap
import hev.htproxy.TProxyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class MileTorVpnServiceTest {
    private val host = ReactHost()
    private val ipv4Target = byteArrayOf(1, 127, 0, 0, 1)

    /** Starts the tunnel through the module and returns the relay port that the engine's config names. */
    private fun connect(config: JavaOnlyMap): Int {
        ShadowVpnService.setPrepareResult(null)
        // put changes the caller's map, so every node dials loopback.
        settle { host.module.prepareAndStart(config.apply { put("host", "127.0.0.1") }, it) }
        host.deliver()
        val engineConfig = File(host.app.cacheDir, "miletor_tproxy.yml").readText()
        // Expects a socks5 key followed by port: N in the YAML, and the !! throws if there is no
        // match.
        return Regex("socks5:\\s+port: (\\d+)").find(engineConfig)!!.groupValues[1].toInt()
    }

    private fun status(vararg keys: String) = (settle { host.module.getStatus(it) } as Map<*, *>).let { s -> keys.map { s[it] } }

    @Test
    fun tunnelUpShowsTheNotificationAndStartsTheEngine() {
        // Only checks that the relay listens: no SOCKS request is sent, so nothing dials port
        // 1080.
        Socket("127.0.0.1", connect(JavaOnlyMap.of("port", 1080, "countryCode", "DE", "serverName", "Frankfurt"))).close()
        val notification = shadowOf(host.service!!.get()).lastForegroundNotification
        assertEquals("MileTor VPN Connected", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Routing encrypted traffic via Frankfurt (DE)", notification.extras.getString(Notification.EXTRA_TEXT))
        val disconnect = notification.actions.single()
        assertEquals("Disconnect", disconnect.title)
        assertEquals(MileTorVpnService.ACTION_STOP, shadowOf(disconnect.actionIntent).savedIntent.action)
        assertTrue(TProxyService.TProxyIsRunning())
        // With no scheme given, the status reports socks5, and lastError is empty.
        assertEquals(listOf(true, "127.0.0.1", 1080, "socks5", "DE", "Frankfurt", ""),
            status("isRunning", "host", "port", "scheme", "countryCode", "serverName", "lastError"))
    }

    @Test
    fun startWithoutHostStopsTheService() {
        // A restart after the process died delivers no intent.
        val restarted = Robolectric.buildService(MileTorVpnService::class.java, null).create().startCommand(0, 1).get()
        assertTrue(shadowOf(restarted).isStoppedBySelf)
    }

    @Test
    fun eachSchemeCarriesTrafficThatStatusCounts() {
        val auth = arrayOf("username", "ann", "password", "pw")
        // The second target is ATYP 3 with length 9 and the name, so the relay forwards localhost
        // to the node unresolved. The http node needs its scheme set.
        val nodes = listOf(
            JavaOnlyMap.of("port", startNode("socks5")) to ipv4Target,
            JavaOnlyMap.of("port", startNode("socks5", "ann", "pw"), *auth) to byteArrayOf(3, 9) + "localhost".toByteArray(),
            JavaOnlyMap.of("port", startNode("http", "ann", "pw"), "scheme", "http", *auth) to ipv4Target,
        )
        for ((config, target) in nodes) {
            // Each pass reconnects, and the test expects the counts to start again from zero every
            // time.
            val (reply, socket) = socksRequest(connect(config), target)
            assertEquals(0, reply)
            socket.use { assertEquals("ping", it.roundTrip("ping")) }
            // Both counts are 4 once roundTrip returns, because each copy counts bytes before
            // writing them on. The status reports them as Doubles.
            assertEquals(listOf(4.0, 4.0), status("txBytes", "rxBytes"))
        }
    }

    @Test
    fun relayRepliesFailureForABadUpstreamAndRejectsOtherCommands() {
        val socksNode = startNode("socks5", "ann", "pw")
        val httpNode = startNode("http", "ann", "pw")
        fun reply(node: Int, scheme: String, password: String, command: Int = 1, protect: Boolean = true): Int {
            // Built directly, without the service; protect answers a fixed value.
            val relay = LocalSocksRelay("127.0.0.1", node, scheme, "ann", password) { protect }
            return try { socksRequest(relay.start(), ipv4Target, command).first } finally { relay.stop() }
        }
        // Wrong passwords and a declined protect all answer 1, and command 2 (BIND) answers 7.
        assertEquals(1, reply(socksNode, "socks5", "wrong"))
        assertEquals(1, reply(httpNode, "http", "wrong"))
        assertEquals(1, reply(socksNode, "socks5", "pw", protect = false))
        assertEquals(7, reply(socksNode, "socks5", "pw", command = 2))
    }

    @Test
    fun disconnectTearsTheTunnelDownAndKeepsTheLastCounts() {
        val relayPort = connect(JavaOnlyMap.of("port", startNode("socks5")))
        socksRequest(relayPort, ipv4Target).second.use { it.roundTrip("ping") }
        // The stop promise settles at once, and the service tears down when deliver hands it the
        // stop intent.
        assertEquals(mapOf("isRunning" to false), settle { host.module.stop(it) })
        val service = host.deliver()
        assertNull(shadowOf(service).lastForegroundNotification)
        // The listener closes once its accept thread wakes.
        assertTrue((1..50).any { Thread.sleep(20); runCatching { Socket("127.0.0.1", relayPort).close() }.isFailure })
        assertFalse(TProxyService.TProxyIsRunning())
        // The last counts, 4 each from the one ping, remain after the stop.
        assertEquals(listOf(false, 4.0, 4.0), status("isRunning", "txBytes", "rxBytes"))

        connect(JavaOnlyMap.of("port", 1080))
        // Revoking the permission also tears the tunnel down.
        service.onRevoke()
        assertFalse(MileTorVpnService.isRunning)
        assertFalse(TProxyService.TProxyIsRunning())
    }
}
