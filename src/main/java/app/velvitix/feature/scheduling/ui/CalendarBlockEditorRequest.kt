/*
 * Describes how the editor opens: Create carries a starting date, and Edit carries an existing
 * block's id.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.scheduling.ScheduleDate

import java.util.UUID

sealed interface CalendarBlockEditorRequest {
    data class Create(val initialDate: ScheduleDate) : CalendarBlockEditorRequest
    data class Edit(val calendarBlockId: UUID) : CalendarBlockEditorRequest
}
