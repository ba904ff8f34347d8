// Stand-in for the OneSignal SDK (the served 5.1.20 lacks initWithContextSuspend, and OneSignal's
// server can't be reached). As in the SDK, the first init in a process fixes its app id. The
// push subscription is the one the server would give the device for that app; login sets the
// user's external id. Both are kept in the app's preferences, as the SDK keeps them.
package com.onesignal

import android.app.ActivityThread
import android.content.Context
import com.onesignal.core.internal.config.ConfigModel
import com.onesignal.core.internal.config.ConfigModelStore
import java.util.UUID

object OneSignal {
    private const val PREFS = "onesignal_stand_in"
    private var context: Context? = null
    private val config = ConfigModel()

    /** Initialized in this process (this Application): another process starts with an uninitialized SDK. */
    val isInitialized: Boolean get() = config.appId.isNotEmpty() && context === ActivityThread.currentApplication()

    val services = ServiceProvider(ConfigModelStore(config))

    val user = UserManager()

    @Synchronized fun initWithContext(context: Context, appId: String) {
        if (isInitialized) return
        this.context = context.applicationContext
        config.appId = appId
    }

    suspend fun initWithContextSuspend(context: Context, appId: String): Boolean {
        initWithContext(context, appId)
        return isInitialized
    }

    fun login(externalId: String) {
        prefs()?.edit()?.putString("external_id", externalId)?.apply()
    }

    private fun prefs() = context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    class ServiceProvider(private val configStore: ConfigModelStore) {
        fun <T> getService(type: Class<T>): T = type.cast(configStore)
    }

    class UserManager {
        val pushSubscription = PushSubscription()

        val externalId: String get() = prefs()?.getString("external_id", null).orEmpty()
    }

    class PushSubscription {
        /** The subscription that the server registers for this device and app id. */
        val id: String get() = synchronized(OneSignal) {
            val prefs = prefs() ?: return ""
            val key = "subscription_${config.appId}"
            prefs.getString(key, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(key, it).apply() }
        }
    }
}
