/*
 * Sends chat messages to the room stored in Session. A plain message goes as JSON; a message with
 * an attachment goes as a multipart upload, with the whole file read into memory. Every send ends
 * in exactly one callback, and a failed message is flagged before the failure callback runs.
 */
package ne

import android.content.Context
import android.net.Uri
import hf.ApiProvider
import kr.jungrammer.common.chatting.Message
import okhttp3.MultipartBody
import okhttp3.RequestBody
import qe.Session
import retrofit2.Response
import java.io.File
import java.io.IOException

typealias SendCallback = (Message) -> Unit

object MessageSender {
    suspend fun sendText(context: Context, message: Message, sendCallback: SendCallback, failCallback: SendCallback) =
        send(context, message, sendCallback, failCallback)

    suspend fun sendFaceTalk(context: Context, message: Message, sendCallback: SendCallback, failCallback: SendCallback) =
        send(context, message, sendCallback, failCallback)

    suspend fun sendVoice(context: Context, message: Message, sendCallback: SendCallback, failCallback: SendCallback) =
        send(context, message, sendCallback, failCallback)

    /**
     * Image and video sends use one callback for both outcomes, so callers tell them apart by
     * message.failed.
     */
    suspend fun sendImage(context: Context, message: Message, isTimeout: Boolean, sendCallback: SendCallback) =
        send(context, message, sendCallback, sendCallback)

    suspend fun sendVideo(context: Context, message: Message, sendCallback: SendCallback) =
        send(context, message, sendCallback, sendCallback)

    suspend fun sendAudio(context: Context, message: Message, sendCallback: SendCallback, failCallback: SendCallback) =
        send(context, message, sendCallback, failCallback)

    suspend fun syncTyping() {
        // Does nothing when no room is stored.
        ApiProvider.api().typing(Session.roomId() ?: return)
    }

    private suspend fun send(context: Context, message: Message, sendCallback: SendCallback, failCallback: SendCallback) {
        val roomId = Session.roomId()
        // No room id counts as a failure without any request; an IOException also counts as one,
        // but other exceptions escape.
        val sent = roomId != null && try {
            post(context, roomId, message).isSuccessful
        } catch (e: IOException) {
            false
        }
        // failed is set on the same object before the callback sees it.
        if (sent) sendCallback(message) else failCallback(message.apply { failed = true })
    }

    private suspend fun post(context: Context, roomId: String, message: Message): Response<Unit> {
        // A message without an attachment is posted as JSON to the message endpoint.
        val uri = Uri.parse(message.attachment?.path ?: return ApiProvider.api().message(roomId, message))
        // A Uri with no scheme or a file scheme is read straight from disk; other schemes, such as
        // content, go through the ContentResolver.
        val bytes = if (uri.scheme == null || uri.scheme == "file") File(uri.path!!).readBytes()
        else context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // The part is named file, uses the Uri's last segment as its file name and has no media
        // type.
        val part = MultipartBody.Part.createFormData("file", uri.lastPathSegment, RequestBody.create(null, bytes))
        return ApiProvider.api().file(roomId, message, part)
    }
}
