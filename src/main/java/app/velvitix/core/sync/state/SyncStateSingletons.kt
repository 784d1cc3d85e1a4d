/*
 * Holds two fixed, distinct UUID constants, parsed once when the object is first accessed.
 */
package app.velvitix.core.sync.state

import java.util.UUID

object SyncStateSingletons {
    val REPLICA_STATE_ID: UUID = UUID.fromString("00000000-0000-0000-0000-000000000400")
    val STORE_STATE_ID: UUID = UUID.fromString("00000000-0000-0000-0000-000000000500")
}
