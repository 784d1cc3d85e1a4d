/*
 * The outcome of a picker launch: cancelled, invalid, or a selection to read.
 */
package app.velvitix.feature.clients.platform

sealed interface ClientContactPickerResult {
    data object Cancelled : ClientContactPickerResult

    data object Invalid : ClientContactPickerResult

    data class Selected(
        val selection: ClientContactPickerSelection,
    ) : ClientContactPickerResult
}
