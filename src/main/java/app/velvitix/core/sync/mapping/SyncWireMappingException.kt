/*
 * Reports a failed domain-to-wire conversion: the message names only the Kind, and entityId
 * identifies the offending entity.
 */
package app.velvitix.core.sync.mapping

import java.util.UUID

class SyncWireMappingException(
    val kind: Kind,
    val entityId: UUID,
) : Exception("Sync wire mapping failed: $kind") {

    enum class Kind {
        NON_CANONICAL_PACKAGE_DAY,
        NON_CANONICAL_LOCAL_DATE,
        ORPHAN_SERVICE_LINE,
        DUPLICATE_SERVICE_LINE,
    }
}
