// Stand-in for AndroidX AppCompatActivity: the framework Activity with its fragment manager.
package androidx.appcompat.app

import android.app.Activity
import android.app.FragmentManager

open class AppCompatActivity : Activity() {
    val supportFragmentManager: FragmentManager
        get() = fragmentManager
}
