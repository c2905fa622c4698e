/*
 * Checks what the module's promises settle with, using a fresh ReactHost for each test. It covers
 * node validation, the permission dialog, the extras handed to the service, and both probes
 * against local sockets. TestPromise settles a rejection to its code, so codes and values are
 * compared the same way.
 */
package com.miletor.vpn.vpn

import android.app.Activity
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MileTorVpnModuleTest {
    private val host = ReactHost()
    private val module = host.module
    private val node = JavaOnlyMap.of("host", "127.0.0.1", "port", 1080)

    /**
     * Pops the next started-service intent, or gives null when none remains.
     */
    private fun startedService() = shadowOf(host.app).nextStartedService

    @Test
    fun packageHandsTheHostTheModule() {
        assertEquals("MileTorVpnModule", module.getName())
    }

    @Test
    fun prepareAndStartRejectsAnInvalidNodeOrAMissingScreen() {
        assertEquals("INVALID_NODE", settle { module.prepareAndStart(JavaOnlyMap.of("host", " ", "port", 1080), it) })
        // A blank host and a missing port both give INVALID_NODE.
        assertEquals("INVALID_NODE", settle { module.prepareAndStart(JavaOnlyMap.of("host", "127.0.0.1"), it) })
        host.context.onHostResume(null)
        assertEquals("NO_ACTIVITY", settle { module.prepareAndStart(node, it) })
    }

    @Test
    fun permissionDialogResultRejectsOrStartsTheService() {
        val earlier = TestPromise().also { module.prepareAndStart(node, it) }
        // A second call while the first waits on the dialog rejects the first with
        // VPN_START_SUPERSEDED, so the cancel below answers only the second.
        val refused = TestPromise().also { module.prepareAndStart(node, it) }
        assertEquals("VPN_START_SUPERSEDED", earlier.get())
        host.answerDialog(Activity.RESULT_CANCELED)
        assertEquals("VPN_PERMISSION_DENIED", refused.get())
        // A refusal sends no intent to the service.
        assertEquals(null, startedService())
        val granted = TestPromise().also { module.prepareAndStart(node, it) }
        host.answerDialog(Activity.RESULT_OK)
        assertEquals(true, (granted.get() as Map<*, *>)["isRunning"])
        assertEquals(MileTorVpnService.ACTION_START, startedService().action)
    }

    @Test
    fun grantedPermissionSendsEveryExtraToTheService() {
        // With the app already prepared, the call settles without answerDialog.
        ShadowVpnService.setPrepareResult(null)
        val keys = listOf("host", "port", "scheme", "username", "password", "countryCode", "serverName")
        val values = listOf("127.0.0.1", 1080, "http", "ann", "pw", "DE", "Frankfurt")
        val result = settle { module.prepareAndStart(JavaOnlyMap().apply { putAll(keys.zip(values)) }, it) }
        assertEquals(mapOf("isRunning" to true, "host" to "127.0.0.1", "port" to 1080, "scheme" to "http"), result)
        val extras = startedService().extras!!
        // Every key reaches the service extras with its value and type, and the port stays an Int.
        assertEquals(values, keys.map { extras.get(it) })
    }

    @Test
    fun probeHostLatencyMeasuresAConnectOrGivesMinusOne() {
        assertTrue(settle { module.probeHostLatency("127.0.0.1", echoPort, 100, it) } as Int >= 1)
        // freePort's socket is already closed, so the connect is refused and the probe gives -1.
        assertEquals(-1, settle { module.probeHostLatency("127.0.0.1", freePort(), 100, it) })
    }

    @Test
    fun probeProxyTunnelConnectsThroughTheNodeToTheProbeTarget() {
        // Points the probe at the local echo server, so no outside host is needed.
        LocalSocksRelay.probeHost = "127.0.0.1"
        LocalSocksRelay.probePort = echoPort
        val config = JavaOnlyMap.of("host", "127.0.0.1", "port", startNode("socks5", "ann", "pw"), "username", "ann", "password", "pw")
        assertTrue(settle { module.probeProxyTunnel(config, it) } as Int >= 1)
        config["password"] = "wrong"
        assertEquals(-1, settle { module.probeProxyTunnel(config, it) })
        assertEquals(-1, settle { module.probeProxyTunnel(JavaOnlyMap.of("host", "127.0.0.1", "port", freePort()), it) })
        // A closed node port and an empty host both give -1.
        assertEquals(-1, settle { module.probeProxyTunnel(JavaOnlyMap.of("host", "", "port", 1080), it) })
    }
}
