/*
 * Robolectric tests that drive ChattingActivity end to end against a local ChatServer on port
 * 18080. They feed pushes through FcmService and check the screen text and the server's request
 * log. The helpers idle the main looper until a condition holds, tap menu items (answering pickers
 * with a temporary file and confirming dialogs) and push JSON payloads. match() is the shared
 * setup: it logs in, picks genders and connects to room r1.
 */
package kr.jungrammer.common

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import hf.Prefs
import kr.jungrammer.common.chatting.Message
import kr.jungrammer.common.chatting.Message.MessageType.NOTICE
import kr.jungrammer.common.fcm.FcmService
import kr.jungrammer.common.room.RoomActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import qe.Session
import server.ChatServer
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val server = ChatServer(18080, "KR")
    /**
     * Session is cleared because it is a process-wide object that outlives each test's activity.
     */
    private var activity = Robolectric.setupActivity(ChattingActivity::class.java).also { Session.clear() }

    @After
    fun stop() = server.stop()

    /**
     * Runs the main looper up to 500 times, 10 ms apart (about 5 seconds), until the condition
     * holds, and fails otherwise.
     */
    private fun idle(until: () -> Boolean = { true }) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(10)
        }
        throw AssertionError()
    }

    /**
     * Waits until some server log line contains every given part.
     */
    private fun logged(vararg parts: String) = idle { server.log.any { line -> parts.all { it in line } } }
    private fun dialog() = getLatestDialog() as AlertDialog
    /**
     * A hidden view reads as empty, so the rechat label appears only while it is visible.
     */
    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.run { if (isShown) "$text" else "" }

    private fun screen(): String {
        val list = activity.findViewById<ListView>(R.id.list)!!.adapter
        // Gives the status followed by each list item's toString, e.g. "WAITING []" or "CHATTING
        // [NOTICE m]".
        return "${text(R.id.status)} ${List(list.count) { list.getItem(it) }}"
    }

    private fun tap(menuItem: Int, confirm: Boolean = false) {
        shadowOf(activity).clickMenuItem(menuItem)
        val picked = Intent().setData(Uri.fromFile(File.createTempFile("media", "")))
        // Menu items 0 to 2 open a picker; the started intent receives a temporary file Uri, and
        // its request code reaches onActivityResult.
        if (menuItem < 3) shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, picked)
        idle()
        if (confirm) dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun push(type: String, vararg fields: Pair<String, Any?>) {
        // Every push uses room r1 and a NOTICE chat message "m" unless fields override them, since
        // map + replaces equal keys.
        val body = mapOf("roomId" to "r1", "chatMessage" to Message("m", NOTICE, Date())) + fields
        Robolectric.setupService(FcmService::class.java).onMessageReceived(RemoteMessage(mapOf("type" to type, "body" to Gson().toJson(body))))
        idle()
    }

    private fun match() {
        // Stores an FCM token in Prefs, as a real token refresh would.
        Robolectric.setupService(FcmService::class.java).onNewToken("fcm")
        activity.findViewById<TextView>(R.id.rechat)!!.performClick()
        // Waits for a login token and the gender dialog, then picks item 0, MALE → MALE.
        idle { Session.token() != null && getLatestDialog() != null }
        shadowOf(dialog()).clickOnItem(0)
        idle { text(R.id.status) == "WAITING" }
        assertEquals("WAITING []", screen())
        push("CONNECT", "noticeMessage" to Message("rules", NOTICE), "userId" to "u1")
        // Waits until Prefs records that attestation was verified.
        idle { Prefs.getBoolean("attest.verified", false) }
        assertEquals("CHATTING [NOTICE m, NOTICE rules]", screen())
    }

    @Test
    fun start() {
        assertEquals("DISCONNECT [] Find a partner", "${screen()} ${text(R.id.rechat)}".also(::println))
    }

    @Test
    fun findPartnerThenMatch() = match()

    @Test
    fun textTypingFailureDisconnect() {
        match()
        // 2001 characters is one over the limit that the toast text names.
        activity.presenter.sendTextMessage("a".repeat(2001))
        assertEquals("Over 2000 characters", getTextOfLatestToast())
        activity.presenter.sendTextMessage(" ")
        activity.findViewById<TextView>(R.id.input)!!.text = " hi "
        activity.findViewById<TextView>(R.id.send)!!.performClick()
        logged("r1/message", "\"hi\"")
        push("MESSAGE")
        push("TYPING", "message" to "typing")
        logged("r1/typing")
        assertEquals("CHATTING [NOTICE m, NOTICE rules, ME_TEXT hi, NOTICE m] typing", "${screen()} ${text(R.id.typing)}")
        // The server answers 401 to an unknown token, so the next send fails and its row ends in
        // "(failed)".
        Session.setToken("stale")
        tap(4)
        idle { screen().endsWith("(failed)]") }
        tap(8)
        logged("/disconnect", "u1")
        activity.presenter.sendTextMessage("y")
        // After the disconnect, tapping the image item leads to a login dialog.
        tap(0)
        assertEquals("DISCONNECT [] Login required", "${screen()} ${shadowOf(dialog()).title}")
    }

    @Test
    fun sendMedia() {
        match()
        // With the permission granted, menu item 3 starts recording instead of only requesting it.
        shadowOf(activity.application).grantPermissions("android.permission.RECORD_AUDIO")
        tap(0)
        tap(1, confirm = true)
        tap(2, confirm = true)
        tap(3, confirm = true)
        logged("r1/file", "\"ME_IMAGE\"")
        // The timed image upload must log 10000 along with its type.
        logged("r1/file", "ME_IMAGE_TIME_OUT", "10000")
        logged("r1/file", "ME_VIDEO")
        logged("r1/file", "ME_AUDIO")
    }

    @Test
    fun callsReportBlock() {
        match()
        tap(4)
        tap(5)
        tap(7)
        shadowOf(dialog()).clickOnItem(0)
        tap(6, confirm = true)
        logged("r1/message", "ME_FACE_TALK")
        logged("r1/message", "ME_VOICE_TALK")
        logged("r1/report reason=Abuse")
        logged("r1/block")
        logged("/disconnect", "u1")
    }

    @Test
    fun partnerLeftRoomAllow() {
        push("DISCONNECT")
        match()
        push("DISCONNECT")
        // The list was cleared and holds a DISCONNECT row with no fields (hence the trailing
        // space), then the push's notice.
        assertEquals("DISCONNECT [DISCONNECT , NOTICE m]", screen())
        push("ROOM_ALLOW", "roomId" to "r9")
        // Opens the RoomActivity from the intent that onRoomAllow started after storing room r9 in
        // Session.
        activity = Robolectric.buildActivity(RoomActivity::class.java, shadowOf(activity).nextStartedActivity!!).setup().get()
        activity.presenter.sendTextMessage("x")
        logged("r9/message", "\"x\"")
        assertEquals("CHATTING [ME_TEXT x]", screen())
    }

    @Test
    fun noticeUnknownBack() {
        // Two room-less notices with different country codes; after two server requests, only one
        // NOTICE row remains.
        push("NOTICE", "roomId" to null, "countryCode" to "US")
        push("NOTICE", "roomId" to null, "countryCode" to "KR")
        idle { server.log.size == 2 && screen() == "DISCONNECT [NOTICE m]" }
        // An unknown type is broadcast as UNKNOWN and leaves only an UNKNOWN row.
        push("NEW")
        assertEquals("DISCONNECT [UNKNOWN ]", screen())
        // Back goes through presenter.finish, which must end up finishing the activity.
        activity.onBackPressed()
        idle { activity.isFinishing }
    }
}
