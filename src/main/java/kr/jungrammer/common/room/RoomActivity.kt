package kr.jungrammer.common.room

import kr.jungrammer.common.ChattingActivity

class RoomActivity : ChattingActivity() {
    override val initialState = State.CHATTING

    override fun isCurrentRoom(roomId: String?) = roomId != null && roomId == intent.getStringExtra("roomId")
}
