/*
 * Initialises Prefs and Strings before any activity or service uses them.
 */
package kr.jungrammer.common

import android.app.Application
import hf.Prefs
import qe.Strings

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        Strings.init(this)
    }
}
