package qe

import android.content.Context

object Strings {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context
    }

    fun get(id: Int): String = context.getString(id)
}
