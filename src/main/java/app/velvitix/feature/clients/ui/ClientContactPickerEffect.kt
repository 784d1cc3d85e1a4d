/*
 * Immutable data class holding one Long id, compared by value.
 */
package app.velvitix.feature.clients.ui

data class ClientContactPickerEffect(
    val id: Long,
)
