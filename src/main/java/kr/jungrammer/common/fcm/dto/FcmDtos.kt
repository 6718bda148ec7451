/*
 * Serializable push payloads parsed by Gson. Each carries a room id and a chat message; the
 * subclasses add the connect, typing or notice fields that FcmType maps them to.
 */
package kr.jungrammer.common.fcm.dto

import kr.jungrammer.common.chatting.Message
import java.io.Serializable

abstract class AbstractFcmDto(val roomId: String?, val chatMessage: Message) : Serializable

class MessageFcmDto(roomId: String?, chatMessage: Message) : AbstractFcmDto(roomId, chatMessage)

class ConnectFcmDto(roomId: String?, chatMessage: Message, val noticeMessage: Message, val userId: String?) :
    AbstractFcmDto(roomId, chatMessage)

class TypingFcmDto(roomId: String?, chatMessage: Message, val message: String?) : AbstractFcmDto(roomId, chatMessage)

class NoticeFcmDto(roomId: String?, chatMessage: Message, val countryCode: String?) : AbstractFcmDto(roomId, chatMessage)
