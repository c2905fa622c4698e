/*
 * Bridges a React Native screen to an Android VpnService so the screen can start it, stop it, read
 * its status and probe servers. A start request is checked and turned into a config map. That map
 * is either launched at once or parked in two fields while the system VPN permission dialog is
 * shown, and the activity listener later resumes or rejects it. Launching sends an intent to
 * MileTorVpnService and resolves the promise as soon as the start is requested. Status reads
 * static state on MileTorVpnService, while the probes run on their own daemon threads.
 */
package com.miletor.vpn.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.net.InetSocketAddress
import java.net.Socket

class MileTorVpnModule(private val reactCtx: ReactApplicationContext) : ReactContextBaseJavaModule(reactCtx) {
    /**
     * Promise and config of a start that is waiting on the permission dialog. Only one start can
     * be pending, and both fields are set together and cleared together.
     */
    private var pendingStartPromise: Promise? = null
    private var pendingStartConfig: Map<String, Any>? = null

    // Completes a start that was waiting for the VPN permission dialog
    private val activityListener: ActivityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            // Only results carrying this module's request code are handled, and if no start is
            // pending the result is ignored.
            if (requestCode == VPN_PREPARE_REQ) {
                val pending = pendingStartPromise ?: return
                val cfg = pendingStartConfig
                // The fields are cleared before launching, so a later prepareAndStart begins with
                // an empty slot.
                pendingStartPromise = null
                pendingStartConfig = null
                
                // Anything other than RESULT_OK, such as the user cancelling the dialog, rejects
                // the start.
                if (resultCode == Activity.RESULT_OK && cfg != null) {
                    launchService(cfg, pending)
                } else {
                    pending.reject("VPN_PERMISSION_DENIED", "Android VPN permission was denied by the user.")
                }
            }
        }
    }

    init {
        // Registered once when the module is created, so permission results reach
        // activityListener.
        reactCtx.addActivityEventListener(activityListener)
    }

    override fun getName(): String = "MileTorVpnModule"

    @ReactMethod
    fun prepareAndStart(config: ReadableMap, promise: Promise) {
        // A missing host becomes an empty string and a missing port becomes 0, so both fail the
        // check below; a host of "  " trims to "" and is rejected.
        val host = config.getString("host")?.trim().orEmpty()
        val port = if (config.hasKey("port")) config.getInt("port") else 0
        
        if (host.isEmpty() || port <= 0) {
            promise.reject("INVALID_NODE", "A valid server host and port are required.")
            return
        }

        // Optional fields get defaults: scheme "socks5", empty credentials and country, and
        // serverName falls back to host. Every value is a String except port, which the casts in
        // launchService rely on.
        val cfg: Map<String, Any> = mapOf(
            "host" to host,
            "port" to port,
            "scheme" to (config.getString("scheme") ?: "socks5"),
            "username" to (config.getString("username") ?: ""),
            "password" to (config.getString("password") ?: ""),
            "countryCode" to (config.getString("countryCode") ?: ""),
            "serverName" to (config.getString("serverName") ?: host)
        )

        // prepare returns null when permission is already granted, and the service then starts
        // immediately; otherwise it returns the intent for the consent dialog.
        val vpnPrepareIntent = VpnService.prepare(reactCtx)
        if (vpnPrepareIntent != null) {
            val activity = currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "Cannot display Android VPN permission dialog without an active screen.")
                return
            }
            // A start that is still waiting is rejected so its caller is not left hanging, then it
            // is replaced.
            pendingStartPromise?.reject("VPN_START_SUPERSEDED", "Replaced by a newer start.")
            pendingStartPromise = promise
            pendingStartConfig = cfg
            activity.startActivityForResult(vpnPrepareIntent, VPN_PREPARE_REQ)
        } else {
            launchService(cfg, promise)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            // Stop is sent as an ACTION_STOP intent, and the promise resolves with isRunning false
            // once the intent is sent, without waiting for the service to stop.
            val intent = Intent(reactCtx, MileTorVpnService::class.java).apply {
                action = MileTorVpnService.ACTION_STOP
            }
            reactCtx.startService(intent)
            
            val resultMap = Arguments.createMap().apply {
                putBoolean("isRunning", false)
            }
            promise.resolve(resultMap)
        } catch (error: Throwable) {
            promise.reject("VPN_STOP_FAILED", error.message ?: "Failed to stop VPN service.", error)
        }
    }

    @ReactMethod
    fun getStatus(promise: Promise) {
        val stats = MileTorVpnService.currentStats()
        val map = Arguments.createMap().apply {
            putBoolean("isRunning", MileTorVpnService.isRunning)
            putString("host", MileTorVpnService.activeHost)
            putInt("port", MileTorVpnService.activePort)
            putString("scheme", MileTorVpnService.activeScheme)
            putString("countryCode", MileTorVpnService.activeCountryCode)
            putString("serverName", MileTorVpnService.activeServerName)
            // The stats pair holds transmitted bytes first and received bytes second. Both are
            // sent as doubles because the bridge map has no long type.
            putDouble("txBytes", stats.first.toDouble())
            putDouble("rxBytes", stats.second.toDouble())
            putString("lastError", MileTorVpnService.lastStartError)
        }
        promise.resolve(map)
    }

    private fun launchService(cfg: Map<String, Any>, promise: Promise) {
        try {
            val intent = Intent(reactCtx, MileTorVpnService::class.java).apply {
                action = MileTorVpnService.ACTION_START
                // These casts depend on the map built in prepareAndStart; a missing or wrongly
                // typed value throws and is reported as VPN_START_FAILED.
                putExtra("host", cfg["host"] as String)
                putExtra("port", cfg["port"] as Int)
                putExtra("scheme", cfg["scheme"] as String)
                putExtra("username", cfg["username"] as String)
                putExtra("password", cfg["password"] as String)
                putExtra("countryCode", cfg["countryCode"] as String)
                putExtra("serverName", cfg["serverName"] as String)
            }
            
            // Start the foreground VpnService
            ContextCompat.startForegroundService(reactCtx, intent)
            
            // The result echoes the requested host, port and scheme and reports the service as
            // running; the service's actual state is available through getStatus.
            val result = Arguments.createMap().apply {
                putBoolean("isRunning", true)
                putString("host", cfg["host"] as String)
                putInt("port", cfg["port"] as Int)
                putString("scheme", cfg["scheme"] as String)
            }
            promise.resolve(result)
        } catch (error: Throwable) {
            promise.reject("VPN_START_FAILED", error.message ?: "Failed to start Android VpnService.", error)
        }
    }

    @ReactMethod
    fun probeHostLatency(host: String, port: Int, timeoutMs: Int, promise: Promise) {
        // The blocking connect runs on a daemon thread, so it does not hold the bridge thread or
        // keep the process alive.
        Thread({
            val socket = Socket()
            val startTime = System.currentTimeMillis()
            try {
                // The socket is bound and handed to protectExternalSocket before any connection is
                // made.
                socket.bind(InetSocketAddress(0))
                MileTorVpnService.protectExternalSocket(socket)
                // The timeout is clamped to 500–10000 ms, so 100 becomes 500 and 30000 becomes
                // 10000.
                socket.connect(InetSocketAddress(host, port), timeoutMs.coerceIn(500, 10000))
                // Time is measured from before bind until connect returns and is floored at 1, so
                // a success never reports 0. Any failure resolves -1 rather than rejecting.
                val latency = (System.currentTimeMillis() - startTime).toInt()
                promise.resolve(latency.coerceAtLeast(1))
            } catch (_: Throwable) {
                promise.resolve(-1)
            } finally {
                try { socket.close() } catch (_: Throwable) {}
            }
        }, "MileTorProbe").apply { isDaemon = true }.start()
    }

    @ReactMethod
    fun probeProxyTunnel(config: ReadableMap, promise: Promise) {
        // Uses the same host and port check as prepareAndStart, but invalid input resolves -1
        // instead of rejecting.
        val host = config.getString("host")?.trim().orEmpty()
        val port = if (config.hasKey("port")) config.getInt("port") else 0
        if (host.isEmpty() || port <= 0) {
            promise.resolve(-1)
            return
        }

        val scheme = config.getString("scheme") ?: "socks5"
        val username = config.getString("username") ?: ""
        val password = config.getString("password") ?: ""
        // Defaults to 4500 ms and is passed through without clamping.
        val timeoutMs = if (config.hasKey("timeoutMs")) config.getInt("timeoutMs") else 4500

        Thread({
            // The relay's result is resolved as is, and the lambda lets it call
            // protectExternalSocket on its sockets.
            val result = LocalSocksRelay.verifyProxyTunnel(
                host,
                port,
                scheme,
                username,
                password,
                timeoutMs,
            ) { socket ->
                MileTorVpnService.protectExternalSocket(socket)
            }
            promise.resolve(result)
        }, "MileTorProxyProbe").apply { isDaemon = true }.start()
    }

    companion object {
        /**
         * Request code that ties the permission dialog result back to this module.
         */
        private const val VPN_PREPARE_REQ = 7079
    }
}
