/*
 * Serializable chat message of a given type, carrying text, an attachment or a call room name.
 */
package kr.jungrammer.common.chatting

import bf.Attachment
import java.io.Serializable
import java.util.Date

class Message(
    val message: String? = null,
    val type: MessageType,
    var date: Date? = null,
    val attachment: Attachment? = null,
    val twilioRoomName: String? = null
) : Serializable {
    /**
     * failed is set by MessageSender when a send fails, and toString shows it.
     */
    var timeout: Long? = null
    var failed = false

    enum class MessageType {
        ME_TEXT, ME_IMAGE, ME_IMAGE_TIME_OUT, ME_VIDEO, ME_AUDIO, ME_FACE_TALK, ME_VOICE_TALK,
        TEXT, IMAGE, IMAGE_TIME_OUT, VIDEO, AUDIO, FACE_TALK, VOICE_TALK, NOTICE, DISCONNECT, UNKNOWN
    }

    /**
     * Shows the first non-null of text, attachment path and room name, e.g. "ME_TEXT hi", or
     * "DISCONNECT " when all are null.
     */
    override fun toString() = "$type ${message ?: attachment?.path ?: twilioRoomName ?: ""}" + if (failed) " (failed)" else ""
}
