/*
 * Drives the VPN module end to end under Robolectric, as a React Native app would. ReactHost holds
 * what the tests share: the application, a resumed activity registered as the package's launcher,
 * a React context on that activity, and the package's one module. Its answerDialog plays the user
 * at the permission prompt, and deliver plays Android handing a started-service intent to the
 * service, so each must follow the module call that needs it. The example calls every module
 * method in order against a node read from system properties and prints each result.
 */
package com.miletor.vpn.vpn

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/** Plays the React Native host: Robolectric's application, with a resumed launcher activity. */
class ReactHost {
    val app = RuntimeEnvironment.getApplication()!!
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get().also {
        val launcher = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        shadowOf(app.packageManager).addActivityIfNotPresent(it.componentName)
        shadowOf(app.packageManager).addIntentFilterForActivity(it.componentName, launcher)
    }
    val context = ReactApplicationContext(app).apply { onHostResume(activity) }
    /**
     * single() throws unless the package yields exactly one module, and the cast fails for any
     * other module type.
     */
    val module = MileTorVpnPackage().createNativeModules(context).single() as MileTorVpnModule
    var service: ServiceController<MileTorVpnService>? = null

    /** Answers the VPN permission dialog that the module opened, as the user would. */
    fun answerDialog(resultCode: Int) {
        val dialog = shadowOf(activity).nextStartedActivityForResult ?: return
        if (resultCode == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
        context.onActivityResult(activity, dialog.requestCode, resultCode, null)
    }

    /** Delivers the next intent sent to the service, as Android does. */
    fun deliver(): MileTorVpnService {
        val intent = shadowOf(app).nextStartedService
        // The first intent creates the service with startId 1; later intents reuse the same
        // controller, and so the same service instance, with startId 2.
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(MileTorVpnService::class.java, intent).create().startCommand(0, 1)
        return service!!.get()
    }
}

/** The example (see README): every module method against the node that -Dnode.* names. Not a test. */
@RunWith(RobolectricTestRunner::class)
class MileTorVpnExample {
    @Test
    fun run() {
        val node = JavaOnlyMap()
        for (key in listOf("host", "port", "scheme", "username", "password", "countryCode", "serverName")) {
            // The port is stored as an Int because getInt casts to Number; a missing property
            // leaves its key out of the map.
            System.getProperty("node.$key")?.let { node[key] = if (key == "port") it.toInt() else it }
        }
        System.getProperty("probe.host")?.let { LocalSocksRelay.probeHost = it }
        System.getProperty("probe.port")?.let { LocalSocksRelay.probePort = it.toInt() }

        val host = ReactHost()
        val start = TestPromise().also { host.module.prepareAndStart(node, it) }
        host.answerDialog(Activity.RESULT_OK)
        println("prepareAndStart: ${start.get()}")
        host.deliver()
        println("getStatus: ${settle { host.module.getStatus(it) }}")
        // Without -Dnode.host and -Dnode.port this line throws, because both reads need the key to
        // be present.
        println("probeHostLatency: ${settle { host.module.probeHostLatency(node.getString("host")!!, node.getInt("port"), 3000, it) }}")
        println("probeProxyTunnel: ${settle { host.module.probeProxyTunnel(node, it) }}")
        println("stop: ${settle { host.module.stop(it) }}")
        host.deliver()
        println("getStatus: ${settle { host.module.getStatus(it) }}")
    }
}
