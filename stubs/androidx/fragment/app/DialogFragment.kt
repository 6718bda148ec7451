// Stand-in for AndroidX DialogFragment: the framework's DialogFragment.
package androidx.fragment.app

typealias DialogFragment = android.app.DialogFragment
