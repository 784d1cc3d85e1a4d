/*
 * Lists the replica phases with their raw strings; fromRawValue returns null for any string that
 * matches none exactly.
 */
package app.velvitix.core.sync.state

enum class SyncReplicaPhase(
    val rawValue: String,
) {
    READY("ready"),
    REPLACE_REQUIRED("replaceRequired"),
    ;

    companion object {
        private val valuesByRawValue = entries.associateBy { it.rawValue }

        fun fromRawValue(rawValue: String): SyncReplicaPhase? = valuesByRawValue[rawValue]
    }
}
