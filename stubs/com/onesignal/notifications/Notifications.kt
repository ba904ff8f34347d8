// Stand-in for the OneSignal SDK's notification extension interfaces.
package com.onesignal.notifications

import android.content.Context
import org.json.JSONObject

/**
 * The SDK's INotification declares many more properties.
 */
interface INotification {
    val notificationId: String
    val title: String?
    val body: String
    val additionalData: JSONObject?
}

interface INotificationReceivedEvent {
    val context: Context
    val notification: INotification

    fun preventDefault()
}

interface INotificationServiceExtension {
    fun onNotificationReceived(event: INotificationReceivedEvent)
}
