/*
 * Receives push messages and picks an FcmType by the data's type field. It parses the JSON body
 * into that type's DTO class and rebroadcasts it inside the app, using the type name as the
 * action. New tokens are saved to Prefs under fcm.token, which Sync sends.
 */
package kr.jungrammer.common.fcm

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import hf.Prefs
import kr.jungrammer.common.fcm.dto.AbstractFcmDto
import kr.jungrammer.common.fcm.dto.ConnectFcmDto
import kr.jungrammer.common.fcm.dto.MessageFcmDto
import kr.jungrammer.common.fcm.dto.NoticeFcmDto
import kr.jungrammer.common.fcm.dto.TypingFcmDto

/**
 * Types declared without an argument parse as MessageFcmDto.
 */
enum class FcmType(val dto: Class<out AbstractFcmDto> = MessageFcmDto::class.java) {
    CONNECT(ConnectFcmDto::class.java), DISCONNECT, MESSAGE, IMAGE_MESSAGE, IMAGE_TIMEOUT_MESSAGE, VIDEO_MESSAGE,
    AUDIO_MESSAGE, FACETALK_MESSAGE, VOICETALK_MESSAGE, TYPING(TypingFcmDto::class.java),
    NOTICE(NoticeFcmDto::class.java), READ_MESSAGE, ROOM_ALLOW;

    /**
     * True for names ending in MESSAGE except READ_MESSAGE, e.g. IMAGE_MESSAGE; DISCONNECT and
     * TYPING give false.
     */
    fun isTalkType() = name.endsWith("MESSAGE") && this != READ_MESSAGE
}

class FcmService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = Prefs.putString("fcm.token", token)

    override fun onMessageReceived(message: RemoteMessage) {
        // A missing or unknown type gives null, which falls back to MessageFcmDto and the UNKNOWN
        // action.
        val type = FcmType.values().find { it.name == message.data["type"] }
        val dto = Gson().fromJson(message.data["body"], type?.dto ?: MessageFcmDto::class.java)
        // setPackage limits the broadcast to this app.
        sendBroadcast(Intent(type?.name ?: "UNKNOWN").setPackage(packageName).putExtra("fcmDto", dto))
    }
}
