/*
 * Carries the client editor's six draft fields, each nullable, with birthday as a LocalDate.
 */
package app.velvitix.feature.clients.ui

import java.time.LocalDate

internal data class NormalizedClientEditorDraft(
    val name: String?,
    val phone: String?,
    val importantInfo: String?,
    val note: String?,
    val birthday: LocalDate?,
    val source: String?,
)
