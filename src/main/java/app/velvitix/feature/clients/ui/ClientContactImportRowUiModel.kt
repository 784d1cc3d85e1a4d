/*
 * One import candidate's row in the review list.
 */
package app.velvitix.feature.clients.ui

import java.time.LocalDate

data class ClientContactImportRowUiModel(
    val id: Int,
    val name: String,
    val phoneNumbers: List<String>,
    val birthday: LocalDate?,
    val isIncluded: Boolean,
    val phoneChoice: ClientContactPhoneChoice,
    val isPossibleDuplicate: Boolean,
) {
    /**
     * Null unless the choice is Phone. With two numbers, index 1 gives the second number and index
     * 2 gives null.
     */
    val selectedPhone: String?
        get() = (phoneChoice as? ClientContactPhoneChoice.Phone)?.index?.let(phoneNumbers::getOrNull)
}
