package app.velvitix.feature.clients.ui

import app.velvitix.core.domain.DomainText
import app.velvitix.feature.clients.domain.ClientInput
import java.time.ZoneId

/**
 * Name goes through DomainText.required and the other text through optional, so drafts are
 * compared in domain form.
 */
private fun ClientEditorDraft.normalizedForComparison(): NormalizedClientEditorDraft {
    val source = this.source

    return NormalizedClientEditorDraft(
        name = DomainText.required(name),
        phone = DomainText.optional(phone),
        importantInfo = DomainText.optional(importantInfo),
        note = DomainText.optional(note),
        birthday = birthday,
        source = DomainText.optional(source),
    )
}

/**
 * Null if normalizedOrNull rejects the input. A birthday of 1990-05-12 in a UTC+2 zone becomes
 * 1990-05-11T22:00Z.
 */
private fun ClientEditorDraft.toClientInputOrNull(zoneId: ZoneId): ClientInput? {
    val source = this.source

    return ClientInput(
        name = name,
        phone = phone,
        importantInfo = importantInfo,
        note = note,
        birthdayAt = birthday?.atStartOfDay(zoneId)?.toInstant(),
        source = source,
    ).normalizedOrNull()
}
