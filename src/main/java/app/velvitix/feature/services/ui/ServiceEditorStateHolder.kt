package app.velvitix.feature.services.ui

import app.velvitix.core.domain.model.Service
import app.velvitix.feature.services.domain.ServiceInput

/**
 * Locked while saving or once saved.
 */
internal val ServiceEditorUiState.Ready.acceptsInput: Boolean
    get() = !isSaving && savedServiceId == null

/**
 * Compares only title, duration and price; archived services never match.
 */
internal fun Service.matchesRecoveredCreate(input: ServiceInput): Boolean =
    !isArchived &&
        title == input.title &&
        defaultDurationMinutes == input.defaultDurationMinutes &&
        defaultPriceMinor == input.defaultPriceMinor
