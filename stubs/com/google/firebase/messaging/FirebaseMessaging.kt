// Stand-in for the push service, called by runs and tests.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

/**
 * Built from a map here; Firebase's RemoteMessage wraps a Bundle.
 */
class RemoteMessage(val data: Map<String, String>)
