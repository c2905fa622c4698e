// Stand-in for the native hev-socks5-tunnel engine (tun2socks), which is not served here. It moves
// no packets; it only keeps the running state that the service starts, stops and polls.
package hev.htproxy

import java.io.File

object TProxyService {
    @Volatile private var running = false

    /** The engine needs its config file and a valid tun descriptor. */
    fun TProxyStartService(configPath: String, fd: Int): Boolean {
        // Never parses the config; only its presence and fd decide.
        running = File(configPath).isFile && fd >= 0
        return running
    }

    fun TProxyStopService() {
        running = false
    }

    fun TProxyIsRunning(): Boolean = running
}
