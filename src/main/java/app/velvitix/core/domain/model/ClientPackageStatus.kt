/*
 * Maps each package status to its stored string and back; fromRawValue returns null for unknown
 * strings.
 */
package app.velvitix.core.domain.model

enum class ClientPackageStatus(
    val rawValue: String,
) {
    ACTIVE("active"),
    CANCELLED("cancelled"),
    ;

    companion object {
        private val valuesByRawValue = entries.associateBy { it.rawValue }

        fun fromRawValue(rawValue: String): ClientPackageStatus? =
            valuesByRawValue[rawValue]
    }
}
