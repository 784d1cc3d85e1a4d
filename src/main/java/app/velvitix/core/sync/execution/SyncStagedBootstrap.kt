/*
 * Holds bootstrap records with the cursor they were read at; the constructor is private, so only
 * code in this module can build one, through sealed.
 */
package app.velvitix.core.sync.execution

import app.velvitix.core.sync.wire.SyncWireRecord

/**
 * Staged bootstrap response.
 */
class SyncStagedBootstrap private constructor(
    val records: List<SyncWireRecord>,
    val syncCursor: String,
) {
    companion object {

        internal fun sealed(
            records: List<SyncWireRecord>,
            syncCursor: String,
        ): SyncStagedBootstrap = SyncStagedBootstrap(records, syncCursor)
    }
}
