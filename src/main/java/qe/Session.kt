package qe

object Session {
    private var token: String? = null
    private var userId: String? = null
    private var roomId: String? = null

    fun token() = token
    fun userId() = userId
    fun roomId() = roomId

    fun setToken(token: String?) { this.token = token }
    fun setUserId(userId: String?) { this.userId = userId }
    fun setRoomId(roomId: String?) { this.roomId = roomId }

    fun clear() {
        token = null
        userId = null
        roomId = null
    }
}
