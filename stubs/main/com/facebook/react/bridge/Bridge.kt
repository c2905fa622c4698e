// Stand-in for the React Native bridge (the host program that loads this module): only the
// members that the module and the example call.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface NativeModule {
    fun getName(): String
}

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

/**
 * Lacks onNewIntent, which React Native's ActivityEventListener also declares.
 */
interface ActivityEventListener {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

open class BaseActivityEventListener : ActivityEventListener {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}

open class ReactContext(base: Context) : ContextWrapper(base) {
    private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()

    var currentActivity: Activity? = null
        private set

    fun addActivityEventListener(listener: ActivityEventListener) = activityEventListeners.add(listener)

    /**
     * Only records the activity; React Native's onHostResume also notifies lifecycle listeners.
     */
    fun onHostResume(activity: Activity?) {
        currentActivity = activity
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
    }
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    protected val currentActivity: Activity?
        get() = reactApplicationContext.currentActivity
}

interface ReadableMap {
    fun hasKey(name: String): Boolean
    fun getString(name: String): String?
    fun getInt(name: String): Int
}

interface WritableMap : ReadableMap {
    fun putBoolean(key: String, value: Boolean)
    fun putString(key: String, value: String?)
    fun putInt(key: String, value: Int)
    fun putDouble(key: String, value: Double)
}

class JavaOnlyMap : HashMap<String, Any?>(), WritableMap {
    override fun hasKey(name: String) = containsKey(name)
    override fun getString(name: String) = get(name) as String?
    override fun getInt(name: String) = (get(name) as Number).toInt()
    override fun putBoolean(key: String, value: Boolean) { put(key, value) }
    override fun putString(key: String, value: String?) { put(key, value) }
    override fun putInt(key: String, value: Int) { put(key, value) }
    override fun putDouble(key: String, value: Double) { put(key, value) }

    companion object {
        @JvmStatic
        fun of(vararg keysAndValues: Any?) = JavaOnlyMap().apply {
            for (i in keysAndValues.indices step 2) put(keysAndValues[i] as String, keysAndValues[i + 1])
        }
    }
}

object Arguments {
    /**
     * Returns a plain JavaOnlyMap, whereas React Native's createMap returns a WritableNativeMap.
     */
    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()
}
