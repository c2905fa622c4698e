/*
 * Runs a VPN that captures all IPv4 traffic on a tun interface and hands it to a native tunnel,
 * which forwards it to a local SOCKS relay that connects to the chosen upstream proxy.
 * onStartCommand either stops or passes the intent's proxy settings to startTunnel. startTunnel
 * goes foreground, starts the relay, establishes the interface, writes a YAML config to the cache
 * directory and starts the native service, stopping at the first failure. stopTunnel undoes these
 * steps in reverse order. Companion fields publish the session state and byte counts, and instance
 * lets protectExternalSocket keep sockets outside the VPN.
 */
package com.miletor.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import hev.htproxy.TProxyService
import java.io.File
import java.net.Socket

class MileTorVpnService : VpnService() {

    /**
     * Assigned only after relay.start() returns, and read by currentStats through instance.
     */
    private var socksRelay: LocalSocksRelay? = null
    private var tunInterface: ParcelFileDescriptor? = null

    companion object {
        const val ACTION_START = "com.miletor.vpn.ACTION_START_VPN"
        const val ACTION_STOP = "com.miletor.vpn.ACTION_STOP_VPN"
        const val CHANNEL_ID = "miletor_vpn_channel"
        const val NOTIF_ID = 7071

        @Volatile var isRunning: Boolean = false
        @Volatile var activeHost: String = ""
        @Volatile var activePort: Int = 0
        @Volatile var activeScheme: String = "socks5"
        @Volatile var activeCountryCode: String = ""
        @Volatile var activeServerName: String = ""
        @Volatile var lastRelayTx: Long = 0
        @Volatile var lastRelayRx: Long = 0
        @Volatile var lastStartError: String = ""

        /**
         * Set in onCreate and cleared in onDestroy, but only while it still refers to that same
         * service.
         */
        private var instance: MileTorVpnService? = null

        /**
         * With no live service there is no VPN to route around, so it returns true; otherwise it
         * returns protect's result, or false if protect throws.
         */
        fun protectExternalSocket(socket: Socket): Boolean {
            val service = instance ?: return true
            return try { service.protect(socket) } catch (_: Throwable) { false }
        }

        /**
         * Refreshes the cached counters from a live relay; with no relay it returns the last
         * cached pair, which startTunnel resets to 0 after a successful start.
         */
        fun currentStats(): Pair<Long, Long> {
            val relay = instance?.socksRelay
            if (relay != null) {
                lastRelayTx = relay.txBytes.get()
                lastRelayRx = relay.rxBytes.get()
            }
            return Pair(lastRelayTx, lastRelayRx)
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        ensureNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's Disconnect action sends this intent.
        if (intent?.action == ACTION_STOP) {
            stopTunnel()
            stopSelf()
            return START_NOT_STICKY
        }

        // A null intent, as after a sticky restart, yields an empty host and falls into the stop
        // branch below.
        val host = intent?.getStringExtra("host") ?: ""
        val port = intent?.getIntExtra("port", 0) ?: 0
        val scheme = intent?.getStringExtra("scheme") ?: "socks5"
        val username = intent?.getStringExtra("username") ?: ""
        val password = intent?.getStringExtra("password") ?: ""
        val countryCode = intent?.getStringExtra("countryCode") ?: ""
        // The notification and session name fall back to the host.
        val serverName = intent?.getStringExtra("serverName") ?: host

        if (host.isEmpty() || port <= 0) {
            stopTunnel()
            stopSelf()
            return START_NOT_STICKY
        }

        startTunnel(host, port, scheme, username, password, countryCode, serverName)
        return START_STICKY
    }

    private fun startTunnel(
        host: String,
        port: Int,
        scheme: String,
        username: String,
        password: String,
        countryCode: String,
        serverName: String,
    ) {
        // Clears any earlier session first, so a repeated start replaces it instead of stacking
        // relays and interfaces.
        stopTunnel()
        val notif = buildNotification(serverName, countryCode)
        // From API 34 a foreground service must state its type when calling startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }

        // Each upstream socket the relay opens is protected, so its own traffic leaves outside
        // tun0 instead of looping back into the tunnel.
        val relay = LocalSocksRelay(host, port, scheme, username, password) { sock -> protect(sock) }
        val localPort = relay.start()
        socksRelay = relay

        val vpnInterface = Builder()
            .setSession("MileTor VPN — $serverName")
            .setMtu(1500)
            .addAddress("198.18.0.1", 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("198.18.0.2")
            .establish()
        // A null interface leaves the relay and foreground notification up, so stopTunnel is
        // needed to release them.
        if (vpnInterface == null) {
            lastStartError = "Android declined or failed to establish VPN tun0 interface."
            stopTunnel()
            return
        }
        tunInterface = vpnInterface

        // Native tunnel config: forwards tun0 traffic to the local SOCKS relay.
        val configYml = """
      tunnel:
        name: tun0
        mtu: 1500
        ipv4: 198.18.0.1
      socks5:
        port: $localPort
        address: 127.0.0.1
        udp: 'tcp'
      mapdns:
        address: 198.18.0.2
        port: 53
        network: 100.64.0.0
        netmask: 255.192.0.0
        cache-size: 10000
      misc:
        connect-timeout: 10000
        tcp-read-write-timeout: 300000
        log-level: warn
      """.trimIndent()

        // Rewritten on every start, so it always holds the current relay port.
        val configFile = File(cacheDir, "miletor_tproxy.yml")
        configFile.writeText(configYml)

        // The native side reads packets directly from the tun file descriptor.
        val startedTunnel = TProxyService.TProxyStartService(configFile.absolutePath, vpnInterface.fd)
        if (!startedTunnel) {
            lastStartError = "Native TProxyStartService returned false."
            stopTunnel()
            return
        }

        // Session fields are published only after every step has succeeded, and isRunning is set
        // last.
        lastStartError = ""
        activeHost = host
        activePort = port
        activeScheme = scheme
        activeCountryCode = countryCode
        activeServerName = serverName
        lastRelayTx = 0
        lastRelayRx = 0
        isRunning = true
    }

    private fun stopTunnel() {
        // Cleared first, so status readers stop reporting a session while it is being torn down.
        isRunning = false
        runCatching {
            TProxyService.TProxyStopService()
            // Give the native tunnel up to ~500 ms to shut down.
            var waits = 0
            // Polls at most 10 times at 50 ms each, then continues even if the native tunnel is
            // still running.
            while (waits < 10 && TProxyService.TProxyIsRunning()) {
                Thread.sleep(50)
                waits++
            }
        }
        // Closed only after the native tunnel has been told to stop, because that tunnel reads
        // this descriptor.
        runCatching { tunInterface?.close() }
        tunInterface = null
        // Caches the final counts, so getStatus still reports them once the relay is gone.
        currentStats()
        runCatching { socksRelay?.stop() }
        socksRelay = null
        // Removes the notification, which also covers the failure paths in startTunnel.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    override fun onRevoke() {
        stopTunnel()
        super.onRevoke()
    }

    override fun onDestroy() {
        stopTunnel()
        // Compares by identity, so a newer instance that has already replaced this one is not
        // cleared.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(CHANNEL_ID, "MileTor VPN Tunnel", NotificationManager.IMPORTANCE_LOW)
            manager?.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(serverName: String, countryCode: String): Notification {
        // May be null when the package has no launcher activity.
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // Request codes 0 and 1 keep the open and stop PendingIntents separate, so
        // FLAG_UPDATE_CURRENT does not merge them.
        val openPending = PendingIntent.getActivity(this, 0, openIntent, pendingFlags)

        val stopIntent = Intent(this, MileTorVpnService::class.java).apply { action = ACTION_STOP }
        val stopPending = PendingIntent.getService(this, 1, stopIntent, pendingFlags)

        // For example, server "Node A" with code "DE" is shown as "Node A (DE)".
        val display = if (countryCode.isNotEmpty()) "$serverName ($countryCode)" else serverName
        // An icon value of 0 means the app declares no icon, so a system lock icon is used.
        val appIconRes = applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_lock_lock

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(appIconRes)
            .setContentTitle("MileTor VPN Connected")
            .setContentText("Routing encrypted traffic via $display")
            .setOngoing(true)
            .setContentIntent(openPending)
            .addAction(0, "Disconnect", stopPending)
            .build()
    }
}
