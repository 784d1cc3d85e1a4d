/*
 * Form values for a client being edited; all text starts empty and the birthday starts unset.
 */
package app.velvitix.feature.clients.ui

import java.time.LocalDate

data class ClientEditorDraft(
    val name: String = "",
    val phone: String = "",
    val importantInfo: String = "",
    val note: String = "",
    val birthday: LocalDate? = null,
    val source: String = "",
)
