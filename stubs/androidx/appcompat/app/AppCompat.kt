// Stand-ins for AndroidX AppCompat: the framework Activity and AlertDialog.Builder.
package androidx.appcompat.app

import android.app.Activity
import android.app.FragmentManager
import android.content.Context

open class AppCompatActivity : Activity() {
    /**
     * Returns the framework manager, unlike AndroidX's androidx FragmentManager.
     */
    val supportFragmentManager: FragmentManager
        get() = fragmentManager
}

class AlertDialog {
    class Builder(context: Context) : android.app.AlertDialog.Builder(context)
}
