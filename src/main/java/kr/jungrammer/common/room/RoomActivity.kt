/*
 * Chat screen opened for an allowed room; it starts in CHATTING instead of DISCONNECT.
 */
package kr.jungrammer.common.room

import kr.jungrammer.common.ChattingActivity

class RoomActivity : ChattingActivity() {
    override val initialState = State.CHATTING
}
