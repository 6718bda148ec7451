// Stand-in for AndroidX DialogFragment: the framework's.
package androidx.fragment.app

/**
 * The framework class, unlike AndroidX's separate Fragment-based class.
 */
typealias DialogFragment = android.app.DialogFragment
