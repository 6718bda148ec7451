/*
 * Drives a chat screen: it turns user actions and incoming push intents into API calls and view
 * updates. The activity passed in is held twice: as scope for dialogs, fragments, coroutines and
 * system services, and as the ChattingView that receives state changes and messages. Outgoing
 * messages all take one path: build a Message, add it to the view at once, then hand it to
 * MessageSender inside a coroutine along with view callbacks. Session holds the token, room id and
 * user id that the methods share, and disconnect, finish and the DISCONNECT push clear parts of
 * it. connect is reached only through rechatting, which shows the gender dialog.
 */
package chatting.presenter

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import bf.Attachment
import h8.AttestClient
import hf.ApiProvider
import hf.Prefs
import hf.Sync
import hf.launchRequest
import if_.GenderSelectDialog
import if_.ReportDialog
import ke.AudioRecordDialog
import kotlinx.coroutines.launch
import kr.jungrammer.common.ChattingActivity
import kr.jungrammer.common.Gender
import kr.jungrammer.common.R
import kr.jungrammer.common.chatting.Message
import kr.jungrammer.common.chatting.http.ConnectForm
import kr.jungrammer.common.chatting.http.DisconnectForm
import kr.jungrammer.common.fcm.FcmType
import kr.jungrammer.common.fcm.dto.AbstractFcmDto
import kr.jungrammer.common.fcm.dto.ConnectFcmDto
import kr.jungrammer.common.fcm.dto.NoticeFcmDto
import kr.jungrammer.common.fcm.dto.TypingFcmDto
import kr.jungrammer.common.room.RoomActivity
import kr.jungrammer.common.safety.AttestVerifyRequest
import kr.jungrammer.common.utils.isNetworkReady
import ne.MessageSender
import qe.Session
import qe.Strings
import te.MessageBus
import ue.RoomAllowDone
import ue.RoomAllowEvent
import java.security.SecureRandom
import java.util.Date

class ChattingPresenter {
    private val scope: BaseActivity
    private val view: ChattingView

    /**
     * Both constructors point scope and view at the same object, so each activity type has to be a
     * BaseActivity and implement ChattingView.
     */
    constructor(activity: ChattingActivity) {
        scope = activity
        view = activity
    }

    constructor(activity: RoomActivity) {
        scope = activity
        view = activity
    }

    /**
     * Read only as the default of sendImageMessage's isTimeout, so a call without that argument
     * sends a timed image after markImageFlag and a normal one after resetImageFlag.
     */
    private var imageSelected: Boolean = false

    fun resetImageFlag(imageUri: Uri) {
        imageSelected = false
    }

    fun markImageFlag(imageUri: Uri) {
        imageSelected = true
    }

    fun blockUser(onSuccess: () -> Unit) {
        // With no current room there is nothing to block, so no dialog appears.
        val roomId = Session.roomId() ?: return

        AlertDialog.Builder(scope)
            .setMessage(R.string.block_user_message)
            .setPositiveButton(R.string.block_positive) { _, _ ->
                scope.launchRequest(scope) {
                    val response =
                        ApiProvider.api().blockUser(roomId)

                    // The request runs only after the positive button is pressed, and onSuccess
                    // fires only when the response has a body.
                    if (response.body() != null) {
                        onSuccess.invoke()
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Sends both genders by enum name. A body moves the view to WAITING and anything else to
     * DISCONNECT; in this presenter, CHATTING is set only by a CONNECT push in handleFcm.
     */
    private fun connect(selfGender: Gender, preferGender: Gender) {
        val connectForm = ConnectForm(selfGender.name, preferGender.name)

        scope.launchRequest(scope) {
            val response =
                ApiProvider.api().connect(connectForm)

            if (response.body() != null) {
                view.setState(ChattingActivity.State.WAITING)
            } else {
                view.setState(ChattingActivity.State.DISCONNECT)
            }
        }
    }

    private fun showGenderDialog() {
        val genderDialog = GenderSelectDialog()
        // The dialog dismisses itself before connect starts the request.
        genderDialog.setCallback { self, prefer, dialog ->
            dialog.dismiss()
            connect(self, prefer)
        }
        scope.supportFragmentManager.beginTransaction()
            .add(genderDialog, "GenderSelectDialog")
            .commit()
    }

    /**
     * A null or blank token counts as a guest: an alert is shown and false is returned, so callers
     * skip the send.
     */
    private fun ensureLoggedIn(): Boolean {
        val token = Session.token()
        val isGuest = token.isNullOrBlank()
        if (isGuest) {
            AlertDialog.Builder(scope)
                .setTitle(Strings.get(R.string.login_required_title))
                .setMessage(Strings.get(R.string.login_required_message))
                .setPositiveButton(Strings.get(R.string.ok), null)
                .show()
        }
        return !isGuest
    }

    fun rechatting() {
        view.showLoading()

        // Without a stored push token, nothing below runs: no attestation, no refresh and no
        // gender dialog.
        if (!Prefs.contains("fcm.token")) {
            return
        }

        val verified = Prefs.getBoolean("attest.verified", false)
        // Attestation runs only when online and not yet verified. It runs in a coroutine, so the
        // gender dialog below does not wait for it.
        if (isNetworkReady(scope) && !verified) {
            scope.launch {
                val user = ApiProvider.api().ranchatUser().body() ?: return@launch
                // Users whose auth is already complete, or who still need auth, skip attestation.
                if (user.completeAuth || user.needAuth) return@launch

                val attestKey = ApiProvider.api().attestKey().body() ?: return@launch

                // A fresh 16-byte nonce is sent to the attest call. On success, the same bytes are
                // Base64-encoded with NO_WRAP (no line breaks) and sent with the jwsResult for
                // verification.
                val nonce = ByteArray(16).apply { SecureRandom().nextBytes(this) }
                AttestClient.create(scope)
                    .attest(nonce, attestKey.key)
                    .addOnSuccessListener {
                        val nonceBase64 = Base64.encodeToString(nonce, Base64.NO_WRAP)
                        val attestVerifyRequest = AttestVerifyRequest(nonceBase64, it.jwsResult)
                        scope.launch {
                            val verifyResponse =
                                ApiProvider.api().attestVerify(attestVerifyRequest)
                            if (verifyResponse.body() != null) {
                                // The flag is set only when verification returns a body, so any
                                // other outcome leaves it false and the next rechatting tries
                                // again.
                                Prefs.putBoolean("attest.verified", true)
                            }
                        }
                    }
                    .addOnFailureListener {
                        Prefs.putBoolean("attest.verified", false)
                    }
            }
        }

        // Runs right away, whatever the attestation coroutine is still doing.
        Sync.refresh()
        showGenderDialog()
    }

    fun disconnect(onSuccess: () -> Unit) {
        view.clearMessages()
        // The form must be built here: Session.clear below may run before the coroutine does, and
        // the form already holds the token and user id.
        val disconnectForm = DisconnectForm(Session.token(), Session.userId())
        scope.launch {
            val response =
                ApiProvider.api().disconnect(disconnectForm)
            if (response.body() != null) {
                onSuccess.invoke()
            }
        }
        
        // The state change and session clear happen at once, without waiting for the server.
        // onSuccess runs only on a non-null response body.
        view.setState(ChattingActivity.State.DISCONNECT)
        Session.clear()
    }

    /**
     * Same request as disconnect, but it leaves the view's state unchanged and only clears the
     * messages and the session.
     */
    fun finish(onSuccess: () -> Unit) {
        view.clearMessages()
        val disconnectForm = DisconnectForm(Session.token(), Session.userId())
        scope.launch {
            val response =
                ApiProvider.api().disconnect(disconnectForm)
            if (response.body() != null) {
                onSuccess.invoke()
            }
        }

        Session.clear()
    }

    /**
     * The action string is matched against FcmType names. The extra is cast to AbstractFcmDto and
     * then narrowed to a subtype inside the branches that need one.
     */
    fun handleFcm(action: String, intent: Intent) {
        Log.i("message received", "type: $action")
        val fcmDto = intent.getSerializableExtra("fcmDto") as AbstractFcmDto

        // Adds the chat message and then the notice, switches to CHATTING and stores the connect
        // info. It then vibrates for 10 ms unless the ringer is silent or "do.not.vibration" is
        // set.
        if (action == FcmType.CONNECT.name) {
            view.showLoading()
            view.addMessage(fcmDto.chatMessage)
            fcmDto as ConnectFcmDto
            view.addMessage(fcmDto.noticeMessage)
            view.setState(ChattingActivity.State.CHATTING)
            view.scrollToBottom()
            view.setConnectInfo(fcmDto)

            val am = scope.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val vibrate = !Prefs.getBoolean("do.not.vibration", false)
            if (am.ringerMode != AudioManager.RINGER_MODE_SILENT && vibrate) {
                val vibrator = scope.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // API 26 and later use a one-shot VibrationEffect; older versions use the plain
                // duration overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(
                        VibrationEffect.createOneShot(
                            10L,
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    vibrator.vibrate(10L)
                }
            }
        } else if (action == FcmType.DISCONNECT.name) {
            // With no token, the push is dropped and the view is left as it was.
            val token = Session.token()
            if (token.isNullOrBlank()) {
                return
            }

            Session.setRoomId(null)
            Session.setUserId(null)
            view.clearMessages()
            val disconMessage = Message(type = Message.MessageType.DISCONNECT)
            // The marker is dated 1 ms before the server message: a message at 1,000 ms gives the
            // marker 999 ms, so it precedes that message by date. A null date on the pushed
            // message throws here.
            disconMessage.date = Date(
                fcmDto.chatMessage.date!!.time - 1L
            )
            view.addMessage(disconMessage)
            view.addMessage(fcmDto.chatMessage)
            view.setState(ChattingActivity.State.DISCONNECT)

            view.showRechat()
        } else if (action in listOf(
                FcmType.MESSAGE.name,
                FcmType.IMAGE_MESSAGE.name,
                FcmType.IMAGE_TIMEOUT_MESSAGE.name,
                FcmType.VIDEO_MESSAGE.name,
                FcmType.AUDIO_MESSAGE.name,
                FcmType.FACETALK_MESSAGE.name,
                FcmType.VOICETALK_MESSAGE.name
            )
        ) {
            // Messages of these kinds are shown only when they belong to the room on screen.
            if (view.isCurrentRoom(fcmDto.roomId)) {
                view.addMessage(fcmDto.chatMessage)
            }
        } else if (action == FcmType.TYPING.name) {
            if (view.isCurrentRoom(fcmDto.roomId)) {
                view.showTyping((fcmDto as TypingFcmDto).message)
            }
        } else if (action == FcmType.NOTICE.name) {
            // Notices for the room on screen are dropped. Any other notice is shown only when its
            // country code equals the one from countryInfo, and a missing body drops it as well.
            if (fcmDto.roomId != null && view.isCurrentRoom(fcmDto.roomId)) {
                return
            }
            scope.launch {
                val country = ApiProvider.api().countryInfo().body() ?: return@launch
                if ((fcmDto as NoticeFcmDto).countryCode != country.countryCode) {
                    return@launch
                }
                view.addMessage(fcmDto.chatMessage)
            }
        } else if (action == FcmType.READ_MESSAGE.name) {

        } else if (action == FcmType.ROOM_ALLOW.name) {
            // Two events are posted in order: the allow event for the room, then the done marker.
            MessageBus.get().post(RoomAllowEvent(fcmDto.roomId))
            MessageBus.get().post(RoomAllowDone())
        } else if (action == "UNKNOWN") {
            // Clears the list and leaves a single UNKNOWN message dated now.
            view.clearMessages()
            val unknown = Message(type = Message.MessageType.UNKNOWN, date = Date())
            view.addMessage(unknown)
        }

        // Runs after every branch, including READ_MESSAGE. It is skipped only by the early returns
        // above: a DISCONNECT without a token and a NOTICE for the current room.
        if (view.isCurrentRoom(fcmDto.roomId)) {
            view.refreshList()
        }

        // Names outside FcmType, such as "UNKNOWN", give null here. Talk types start a typing sync
        // in a coroutine.
        val foundType = FcmType.values().find { it.name == action }
        if (foundType != null && foundType.isTalkType()) {
            scope.launch {
                MessageSender.syncTyping()
            }
        }
    }

    fun showReportDialog() {
        val roomId = Session.roomId() ?: return

        val dialog = ReportDialog()
        // The current room id is the report target; with no room, no dialog is shown.
        dialog.setTargetId(roomId)
        scope.supportFragmentManager.beginTransaction()
            .add(dialog, "reportDialog")
            .commit()
    }

    /**
     * The message carries the room name for the call. The same view callback is passed for both
     * callback slots.
     */
    fun sendFaceTalk(twilioRoomName: String) {
        val message = Message(
            type = Message.MessageType.ME_FACE_TALK,
            date = Date(),
            twilioRoomName = twilioRoomName
        )
        view.addMessage(message)
        scope.launch {
            MessageSender.sendFaceTalk(
                scope,
                message,
                view.sendCallback(),
                view.sendCallback()
            )
        }
    }

    /**
     * isTimeout picks the message type, while entity.isTimed controls the confirm dialog and the
     * size cap; the two are independent. The default comes from imageSelected as it is when the
     * method is called.
     */
    fun sendImageMessage(
        entity: Attachment,
        isTimeout: Boolean = imageSelected
    ) {
        val sendRunnable = sendRunnable@{
            if (entity.isTimed) {
                val size = entity.size ?: entity.path.length.toLong()
                // The cap is 5 MiB, 5,242,880 bytes, and it applies only to timed attachments.
                // When size is null, the length of path is compared instead.
                if (size > 5L * 1024 * 1024) {
                    Toast.makeText(scope, R.string.image_too_large, Toast.LENGTH_SHORT).show()
                    return@sendRunnable
                }
            }

            if (ensureLoggedIn()) {
                val messageType = if (isTimeout) {
                    Message.MessageType.ME_IMAGE_TIME_OUT
                } else {
                    Message.MessageType.ME_IMAGE
                }

                val message = Message(
                    null,
                    attachment = entity,
                    type = messageType,
                    date = Date()
                )
                if (isTimeout) {
                    // Timed images carry a timeout of 10,000 ms.
                    message.timeout = 10000L
                }
                view.addMessage(message)

                scope.launch {
                    MessageSender.sendImage(scope, message, isTimeout, view.sendCallback())
                }
            }
        }

        if (entity.isTimed) {
            AlertDialog.Builder(scope)
                .setTitle(R.string.title_timeout)
                .setMessage(R.string.message_timeout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.send) { _, _ -> sendRunnable() }
                .show()
        } else {
            sendRunnable()
        }
    }

    /**
     * Blank text and guests return silently here, with no login dialog unlike the other send
     * methods.
     */
    fun sendTextMessage(message: String) {
        if (message.isBlank()) {
            return
        }
        val token = Session.token()
        if (token.isNullOrBlank()) {
            return
        }
        // The limit is checked on the trimmed text, so 2,000 characters plus surrounding spaces
        // still pass, and only the trimmed text is sent.
        if (message.trim().length > 2000) {
            Toast.makeText(scope, R.string.message_too_long, Toast.LENGTH_SHORT).show()
            return
        }
        val textMessage = Message(message.trim(), Message.MessageType.ME_TEXT, date = Date())
        view.addMessage(textMessage)
        scope.launch {
            MessageSender.sendText(
                scope,
                textMessage,
                sendCallback = view.sendCallback(),
                failCallback = view.sendCallback()
            )
        }
        // The input is cleared as soon as the send is started, without waiting for its result.
        view.clearInput()
    }

    fun sendVideoMessage(entity: Attachment) {
        val fileSize = entity.size ?: entity.path.length.toLong()
        // The cap is 30 MiB, 31,457,280 bytes, and it is checked before the login check. The
        // message is added only after the user confirms in the dialog.
        if (fileSize > 30L * 1024 * 1024) {
            Toast.makeText(scope, R.string.video_too_large, Toast.LENGTH_SHORT).show()
            return
        }

        if (ensureLoggedIn()) {
            AlertDialog.Builder(scope)
                .setTitle(R.string.title_video)
                .setMessage(R.string.message_video)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.send) { _, _ ->
                    val messageToSend = Message(
                        null,
                        attachment = entity,
                        type = Message.MessageType.ME_VIDEO,
                        date = Date()
                    )
                    view.addMessage(messageToSend)

                    scope.launch {
                        MessageSender.sendVideo(scope, messageToSend, view.sendCallback())
                    }
                }
                .show()
        }
    }

    /**
     * Works like sendFaceTalk, but builds a voice-talk message and sends it with sendVoice.
     */
    fun sendVoiceTalk(twilioRoomName: String) {
        val message = Message(
            type = Message.MessageType.ME_VOICE_TALK,
            date = Date(),
            twilioRoomName = twilioRoomName
        )
        view.addMessage(message)
        scope.launch {
            MessageSender.sendVoice(
                scope,
                message,
                view.sendCallback(),
                view.sendCallback()
            )
        }
    }

    fun showSendAudioMessageDialog() {
        // The callback receives the recording. The login check runs only after recording, and the
        // absolute path is parsed into the attachment's Uri.
        val fragment = AudioRecordDialog {
            if (ensureLoggedIn()) {
                val uri = Uri.parse(it.absolutePath)
                val attachment = Attachment(
                    path = uri
                )

                val message = Message(
                    attachment = attachment,
                    type = Message.MessageType.ME_AUDIO,
                    date = Date()
                )

                view.addMessage(message)

                scope.launch {
                    MessageSender.sendAudio(scope, message, view.sendCallback(), view.sendCallback())
                }
            }
        }

        scope.supportFragmentManager.beginTransaction()
            .add(fragment, "AudioRecordDialog")
            .commit()
    }
}
