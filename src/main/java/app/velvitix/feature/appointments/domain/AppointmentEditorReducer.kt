package app.velvitix.feature.appointments.domain

/**
 * Carries only the draft and its editing flags; other state fields are dropped.
 */
fun AppointmentEditorState.restoredDraft(): AppointmentEditorRestoredDraft {
    return AppointmentEditorRestoredDraft(
        draft = draft,
        serviceSearchText = serviceSearchText,
        isLastServicesSuggestionHidden = isLastServicesSuggestionHidden,
        hasManualDurationOverride = hasManualDurationOverride,
        hasManualPriceOverride = hasManualPriceOverride,
    )
}
