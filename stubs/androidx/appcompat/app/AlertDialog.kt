// Stand-in for AndroidX AlertDialog: its Builder is the framework's.
package androidx.appcompat.app

import android.content.Context

class AlertDialog {
    class Builder(context: Context) : android.app.AlertDialog.Builder(context)
}
