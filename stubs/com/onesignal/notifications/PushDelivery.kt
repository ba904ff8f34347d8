// Stand-in for OneSignal's server and the SDK's push receiver: delivers one push to the
// extension named in the app manifest's com.onesignal.NotificationServiceExtension meta-data, on
// a thread of its own as the SDK does, and returns once the extension is done.
package com.onesignal.notifications

import android.content.Context
import android.content.pm.PackageManager
import java.util.UUID
import org.json.JSONObject

object PushDelivery {
    /** [push]: {notificationId?, title?, body?, additionalData?}. True when the extension prevented the SDK's display. */
    fun deliver(context: Context, push: JSONObject): Boolean {
        val app = context.applicationContext
        val name = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("com.onesignal.NotificationServiceExtension") ?: return false
        val extension = Class.forName(name).getDeclaredConstructor().newInstance() as INotificationServiceExtension
        var prevented = false
        val event = object : INotificationReceivedEvent {
            override val context = app
            override val notification = object : INotification {
                override val notificationId = push.optString("notificationId").ifEmpty { UUID.randomUUID().toString() }
                override val title = push.optString("title").takeIf { push.has("title") }
                override val body = push.optString("body")
                override val additionalData = push.optJSONObject("additionalData")
            }

            override fun preventDefault() {
                prevented = true
            }
        }
        val thread = Thread { extension.onNotificationReceived(event) }
        thread.start()
        thread.join()
        return prevented
    }
}
