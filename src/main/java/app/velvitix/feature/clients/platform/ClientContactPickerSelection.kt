/*
 * A picker selection tagged with its mode, which only code in this module can construct.
 */
package app.velvitix.feature.clients.platform

class ClientContactPickerSelection internal constructor(
    val mode: ClientContactPickerMode,
    internal val encodedUri: String,
) {
    /**
     * Keeps the URI out of the string form.
     */
    override fun toString(): String {
        return "ClientContactPickerSelection(mode=$mode, uri=REDACTED)"
    }
}
