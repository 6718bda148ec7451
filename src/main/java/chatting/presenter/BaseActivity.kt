/*
 * Base activity whose coroutine scope is MainScope. The scope is cancelled in onDestroy, so
 * requests launched from the activity stop with it. Also defines the ChattingView contract, the
 * calls a presenter uses to update the chat screen.
 */
package chatting.presenter

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kr.jungrammer.common.ChattingActivity
import kr.jungrammer.common.chatting.Message
import kr.jungrammer.common.fcm.dto.ConnectFcmDto

abstract class BaseActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }
}

interface ChattingView {
    fun setState(state: ChattingActivity.State)
    fun showLoading()
    fun clearMessages()
    fun addMessage(message: Message)
    fun scrollToBottom()
    fun setConnectInfo(dto: ConnectFcmDto)
    fun showRechat()
    fun isCurrentRoom(roomId: String?): Boolean
    fun showTyping(message: String?)
    fun refreshList()
    fun sendCallback(): (Message) -> Unit
    fun clearInput()
}
