/*
 * A single Otto bus shared by the whole app; ThreadEnforcer.ANY allows posting from any thread.
 */
package te

import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer

object MessageBus {
    private val bus = Bus(ThreadEnforcer.ANY)

    fun get() = bus
}
