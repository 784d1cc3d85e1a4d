/*
 * Holds a contact import's chosen values and copies them unchanged into a ClientInput.
 */
package app.velvitix.feature.clients.domain

import java.time.Instant

data class ClientContactImportDraft(
    val name: String,
    val phone: String?,
    val birthday: Instant?,
) {
    fun toClientInput(): ClientInput = ClientInput(
        name = name,
        phone = phone,
        birthday = birthday,
    )
}
