/*
 * Gives the host exactly one native module, a MileTorVpnModule on the given context, and no view
 * managers; ReactHost relies on that single module.
 */
package com.miletor.vpn.vpn

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers the VPN module with the React Native host. */
class MileTorVpnPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(MileTorVpnModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
