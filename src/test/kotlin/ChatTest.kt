import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import bf.Attachment
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import hf.Prefs
import kr.jungrammer.common.ChattingActivity
import kr.jungrammer.common.R
import kr.jungrammer.common.chatting.Message
import kr.jungrammer.common.fcm.FcmService
import kr.jungrammer.common.room.RoomActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import qe.Session
import server.ChatServer
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val server = ChatServer(18080, "KR")
    private val controller = Robolectric.buildActivity(ChattingActivity::class.java).also { Session.clear() }.setup()
    private val activity = controller.get()
    private val file = Uri.fromFile(File.createTempFile("media", ""))

    @After
    fun stop() {
        controller.pause()
        server.stop()
    }

    private fun idle(until: () -> Boolean = { true }) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(10)
        }
        throw AssertionError()
    }

    private fun logged(vararg parts: String) = idle { server.log.any { line -> parts.all { it in line } } }
    private fun <T : View> view(id: Int, screen: Activity = activity) = screen.findViewById<T>(id)!!
    private fun status(screen: Activity = activity) = "${view<TextView>(R.id.status, screen).text}"
    private fun items() = view<ListView>(R.id.list).adapter.let { a -> List(a.count) { "${a.getItem(it)}" } }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun tap(menuItem: Int, picked: Uri? = null, confirm: Boolean = false) {
        shadowOf(activity).clickMenuItem(menuItem)
        picked?.let { shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent().setData(it)) }
        idle()
        if (confirm) confirm()
    }

    private fun push(type: String, vararg fields: Pair<String, Any?>) {
        val body = mapOf("roomId" to "r1", "chatMessage" to Message("m", Message.MessageType.TEXT, Date())) + fields
        Robolectric.buildService(FcmService::class.java).get().onMessageReceived(RemoteMessage(mapOf("type" to type, "body" to Gson().toJson(body))))
        idle()
    }

    private fun match(token: String? = null, connect: Boolean = token == null) {
        Robolectric.buildService(FcmService::class.java).get().onNewToken("fcm")
        view<View>(R.id.rechat).performClick()
        idle { Session.token() != null && ShadowDialog.getLatestDialog() != null }
        token?.let(Session::setToken)
        shadowOf(dialog()).clickOnItem(0)
        idle { server.log.any { "/connect" in it } && !view<View>(R.id.progress).isShown }
        if (connect) push("CONNECT", "noticeMessage" to Message("rules", Message.MessageType.NOTICE), "userId" to "u1")
    }

    @Test
    fun start() {
        println("status: ${status()}, messages: ${items()}, button: ${view<TextView>(R.id.rechat).text}")
        assertEquals("DISCONNECT", status())
    }

    @Test
    fun findPartner() {
        match(connect = false)
        assertEquals("WAITING", status())
        logged("/connect", "\"selfGender\":\"MALE\"")
        idle { Prefs.getBoolean("attest.verified", false) }
    }

    @Test
    fun refusedConnect() {
        match("stale")
        assertEquals("DISCONNECT", status())
    }

    @Test
    fun matched() {
        match()
        assertEquals("CHATTING" to listOf("TEXT m", "NOTICE rules"), status() to items())
    }

    @Test
    fun sendText() {
        match()
        view<TextView>(R.id.input).text = " hi "
        view<View>(R.id.send).performClick()
        logged("r1/message", "\"message\":\"hi\"")
        assertEquals("", "${view<TextView>(R.id.input).text}")
    }

    @Test
    fun textRules() {
        match()
        activity.presenter.sendTextMessage(" ")
        activity.presenter.sendTextMessage("a".repeat(2001))
        assertEquals("Over 2000 characters", getTextOfLatestToast())
        Session.setToken("stale")
        activity.presenter.sendTextMessage("x")
        idle { items().last() == "ME_TEXT x (failed)" }
        Session.setToken(null)
        activity.presenter.sendTextMessage("y")
        assertEquals(3, items().size)
    }

    @Test
    fun receiveMessages() {
        match()
        push("MESSAGE")
        push("VIDEO_MESSAGE")
        assertEquals(4, items().size)
        logged("r1/typing")
    }

    @Test
    fun partnerTyping() {
        match()
        push("TYPING", "message" to "typing")
        assertEquals("typing", "${view<TextView>(R.id.typing).text}")
    }

    @Test
    fun sendImages() {
        match()
        tap(0, file)
        logged("r1/file", "\"ME_IMAGE\"")
        tap(1, file, confirm = true)
        logged("r1/file", "ME_IMAGE_TIME_OUT", "10000")
    }

    @Test
    fun sendVideo() {
        match()
        tap(2, file, confirm = true)
        logged("r1/file", "ME_VIDEO")
    }

    @Test
    fun sendVoiceRecording() {
        match()
        shadowOf(activity.application).grantPermissions("android.permission.RECORD_AUDIO")
        tap(3, confirm = true)
        logged("r1/file", "ME_AUDIO")
    }

    @Test
    fun mediaRules() {
        match()
        activity.presenter.sendImageMessage(Attachment(file, (5L shl 20) + 1, true))
        confirm()
        assertEquals("Image over 5 MB", getTextOfLatestToast())
        activity.presenter.sendVideoMessage(Attachment(file, (30L shl 20) + 1))
        assertEquals("Video over 30 MB", getTextOfLatestToast())
        Session.setToken(null)
        tap(0, file)
        assertEquals("Login required", shadowOf(dialog()).title)
    }

    @Test
    fun calls() {
        match()
        tap(4)
        tap(5)
        logged("r1/message", "ME_FACE_TALK", "twilioRoomName")
        logged("r1/message", "ME_VOICE_TALK", "twilioRoomName")
    }

    @Test
    fun block() {
        match()
        tap(6, confirm = true)
        logged("r1/block")
        logged("/disconnect")
    }

    @Test
    fun report() {
        match()
        tap(7)
        shadowOf(dialog()).clickOnItem(0)
        logged("r1/report reason=Abuse")
        idle { getTextOfLatestToast() == "Reported" }
    }

    @Test
    fun disconnect() {
        match()
        tap(8)
        logged("/disconnect", "\"userId\":\"u1\"")
        assertEquals("DISCONNECT", status())
    }

    @Test
    fun partnerLeft() {
        push("DISCONNECT")
        assertEquals(0, items().size)
        match()
        push("DISCONNECT")
        assertEquals("DISCONNECT" to listOf("DISCONNECT ", "TEXT m"), status() to items())
    }

    @Test
    fun notice() {
        push("NOTICE", "roomId" to null, "countryCode" to "US")
        push("NOTICE", "roomId" to null, "countryCode" to "KR")
        idle { items().size == 1 && server.log.size == 2 }
        Thread.sleep(100)
        idle()
        assertEquals(1, items().size)
    }

    @Test
    fun roomAllowed() {
        push("ROOM_ALLOW", "roomId" to "r9")
        val room = Robolectric.buildActivity(RoomActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("CHATTING" to "r9", status(room) to room.intent.getStringExtra("roomId"))
    }

    @Test
    fun leave() {
        match()
        activity.onBackPressed()
        idle { activity.isFinishing }
    }

    @Test
    fun unknownPush() {
        push("NEW")
        assertEquals(listOf("UNKNOWN "), items())
    }
}
