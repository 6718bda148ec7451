/*
 * Session keeps the login token, user id and room id in memory only, so they are lost when the
 * process ends. Strings looks up resource strings through a context that App sets once.
 */
package qe

import android.content.Context

object Session {
    private val values = HashMap<String, String?>()

    fun token() = values["token"]
    fun userId() = values["userId"]
    fun roomId() = values["roomId"]
    fun setToken(token: String?) { values["token"] = token }
    fun setUserId(userId: String?) { values["userId"] = userId }
    fun setRoomId(roomId: String?) { values["roomId"] = roomId }
    /**
     * Removes all three values; the getters then return null.
     */
    fun clear() = values.clear()
}

object Strings {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context
    }

    fun get(id: Int): String = context.getString(id)
}
