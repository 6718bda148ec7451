package kr.jungrammer.common.fcm

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import hf.Prefs
import kr.jungrammer.common.fcm.dto.MessageFcmDto

class FcmService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = Prefs.putString("fcm.token", token)

    override fun onMessageReceived(message: RemoteMessage) {
        val type = FcmType.values().find { it.name == message.data["type"] }
        val dto = Gson().fromJson(message.data["body"], type?.dto ?: MessageFcmDto::class.java)
        sendBroadcast(Intent(type?.name ?: "UNKNOWN").setPackage(packageName).putExtra("fcmDto", dto))
    }
}
