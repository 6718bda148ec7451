/*
 * Serializable media reference: the Uri is kept as a string, with an optional size and a timed
 * flag.
 */
package bf

import android.net.Uri
import java.io.Serializable

class Attachment(path: Uri, val size: Long? = null, val isTimed: Boolean = false) : Serializable {
    val path = path.toString()
}
