/*
 * Chat screen that implements ChattingView for a ChattingPresenter. It shows messages in a plain
 * list and forwards taps, menu choices and picked media to the presenter. While resumed it
 * receives FCM broadcasts (one action per FcmType name, plus UNKNOWN) and Otto bus events, and it
 * unregisters both in onPause. The connection state decides which controls work. RoomActivity
 * reuses all of this but starts in CHATTING.
 */
package kr.jungrammer.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import bf.Attachment
import chatting.presenter.BaseActivity
import chatting.presenter.ChattingPresenter
import chatting.presenter.ChattingView
import com.squareup.otto.Subscribe
import kr.jungrammer.common.chatting.Message
import kr.jungrammer.common.fcm.FcmType
import kr.jungrammer.common.fcm.dto.ConnectFcmDto
import kr.jungrammer.common.room.RoomActivity
import qe.Session
import te.MessageBus
import ue.RoomAllowDone
import ue.RoomAllowEvent
import java.util.UUID

open class ChattingActivity : BaseActivity(), ChattingView {
    enum class State { WAITING, CHATTING, DISCONNECT }

    val presenter = ChattingPresenter(this)
    /**
     * Read once in onCreate; subclasses override it to start in another state.
     */
    protected open val initialState = State.DISCONNECT
    private lateinit var adapter: ArrayAdapter<Message>
    private val receiver = object : BroadcastReceiver() {
        // The action is non-null because the filter matches only named actions.
        override fun onReceive(context: Context, intent: Intent) = presenter.handleFcm(intent.action!!, intent)
    }

    /**
     * Throws for an id missing from the layout instead of returning null.
     */
    private fun <T : View> view(id: Int) = findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chatting)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        view<ListView>(R.id.list).adapter = adapter
        // The raw text is passed on; the input is not cleared here.
        view<View>(R.id.send).setOnClickListener { presenter.sendTextMessage("${view<TextView>(R.id.input).text}") }
        view<View>(R.id.rechat).setOnClickListener { presenter.rechatting() }
        setState(initialState)
    }

    override fun onResume() {
        super.onResume()
        // Registered on each resume, so pushes that arrive while paused are not received.
        registerReceiver(receiver, IntentFilter("UNKNOWN").apply { FcmType.values().forEach { addAction(it.name) } })
        MessageBus.get().register(this)
    }

    override fun onPause() {
        unregisterReceiver(receiver)
        MessageBus.get().unregister(this)
        super.onPause()
    }

    @Subscribe
    fun onRoomAllow(event: RoomAllowEvent) {
        // The room id is stored before RoomActivity starts, because sends read it from Session.
        Session.setRoomId(event.roomId)
        startActivity(Intent(this, RoomActivity::class.java))
    }

    @Subscribe
    fun onRoomAllowDone(event: RoomAllowDone) { view<View>(R.id.progress).visibility = View.GONE }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids are the array indices 0 to 8, which match the cases in onOptionsItemSelected.
        resources.getStringArray(R.array.menu).forEachIndexed { index, title -> menu.add(Menu.NONE, index, index, title) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Ids 0 and 1 pick an image and 2 a video; the id is also the request code that
            // onActivityResult reads.
            0, 1, 2 -> startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType(if (item.itemId < 2) "image/*" else "video/*"), item.itemId)
            3 -> presenter.showSendAudioMessageDialog()
            4 -> presenter.sendFaceTalk(UUID.randomUUID().toString())
            5 -> presenter.sendVoiceTalk(UUID.randomUUID().toString())
            // Disconnect runs only after blocking completes, through its callback.
            6 -> presenter.blockUser { presenter.disconnect { showRechat() } }
            7 -> presenter.showReportDialog()
            8 -> presenter.disconnect { showRechat() }
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) return
        // Reads the size from the provider's SIZE column; it is null if the query returns nothing,
        // has no rows or the column is null.
        val size = contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        }
        // Code 2 sends a video; for images, code 1 gives Attachment(uri, size, isTimed=true) and
        // code 0 gives an untimed one.
        if (requestCode == 2) return presenter.sendVideoMessage(Attachment(uri, size))
        if (requestCode == 1) presenter.markImageFlag(uri) else presenter.resetImageFlag(uri)
        presenter.sendImageMessage(Attachment(uri, size, requestCode == 1))
    }

    /**
     * The presenter decides when to finish and then calls back.
     */
    override fun onBackPressed() = presenter.finish { finish() }

    override fun setState(state: State) {
        view<TextView>(R.id.status).text = state.name
        // Any state change hides the loading spinner.
        view<View>(R.id.progress).visibility = View.GONE
        view<View>(R.id.send).isEnabled = state == State.CHATTING
        view<View>(R.id.rechat).visibility = if (state == State.DISCONNECT) View.VISIBLE else View.GONE
    }

    override fun showLoading() { view<View>(R.id.progress).visibility = View.VISIBLE }
    override fun clearMessages() = adapter.clear()
    override fun addMessage(message: Message) = adapter.add(message)
    override fun scrollToBottom() = view<ListView>(R.id.list).setSelection(adapter.count - 1)
    override fun showRechat() { view<View>(R.id.rechat).visibility = View.VISIBLE }
    /**
     * A null id never matches, even when no room is stored.
     */
    override fun isCurrentRoom(roomId: String?) = roomId != null && roomId == Session.roomId()
    override fun showTyping(message: String?) { view<TextView>(R.id.typing).text = message }
    override fun refreshList() = adapter.notifyDataSetChanged()
    /**
     * Redraws the rows, so a changed field of a listed message, such as failed, shows in its text.
     */
    override fun sendCallback(): (Message) -> Unit = { adapter.notifyDataSetChanged() }
    override fun clearInput() = view<TextView>(R.id.input).setText("")

    override fun setConnectInfo(dto: ConnectFcmDto) {
        Session.setRoomId(dto.roomId)
        Session.setUserId(dto.userId)
    }
}
