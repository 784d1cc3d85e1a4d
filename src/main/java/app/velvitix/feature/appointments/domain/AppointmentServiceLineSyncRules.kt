/*
 * Reconciles an appointment's edited service lines with the stored ones and returns a sync plan or
 * null. Drafts are matched to existing lines by id. Existing ids with no draft are deleted,
 * matched drafts become updates, and unmatched drafts become inserts, each taking its list
 * position as sortIndex. Duplicate ids, lines belonging to another appointment, or any line that
 * fails validation abort the whole plan.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.model.AppointmentServiceLine
import java.time.Instant
import java.util.UUID

object AppointmentServiceLineSyncRules {
    fun planOrNull(
        appointmentId: UUID,
        drafts: List<AppointmentServiceLineDraft>,
        existingLines: List<AppointmentServiceLine>,
        now: Instant,
    ): AppointmentServiceLineSyncPlan? {
        val draftIds = drafts.map { it.id }
        // Duplicate draft ids would map two drafts onto one row.
        if (draftIds.toSet().size != drafts.size) return null
        if (existingLines.any { it.appointmentId != appointmentId }) return null

        val existingById = existingLines.associateBy { it.id }
        if (existingById.size != existingLines.size) return null

        val draftIdSet = draftIds.toSet()
        val deleteIds = existingLines
            .filter { it.id !in draftIdSet }
            .map { it.id }
        val updateLines = mutableListOf<AppointmentServiceLine>()
        val insertLines = mutableListOf<AppointmentServiceLine>()
        val orderedLines = ArrayList<AppointmentServiceLine>(drafts.size)

        drafts.forEachIndexed { index, draft ->
            val existing = existingById[draft.id]
            val line = AppointmentServiceLine.createOrNull(
                id = draft.id,
                appointmentId = appointmentId,
                serviceId = draft.serviceId,
                title = draft.title,
                durationMinutes = draft.durationMinutes,
                priceMinor = draft.priceMinor,
                sortIndex = index.toLong(),
                createdAt = existing?.createdAt ?: now,
                updatedAt = now,
            ) ?: return null

            orderedLines += line
            if (existing == null) {
                insertLines += line
            } else {
                updateLines += line
            }
        }

        // The plan is a no-op only when nothing is deleted or inserted and every stored line,
        // sorted by ORDERING, has the same editable values as the draft line at its position.
        val isSemanticNoOp = deleteIds.isEmpty() &&
            insertLines.isEmpty() &&
            existingLines.sortedWith(AppointmentServiceLine.ORDERING).size == orderedLines.size &&
            existingLines.sortedWith(AppointmentServiceLine.ORDERING).zip(orderedLines).all { (old, new) ->
                old.hasSameEditableValuesAs(new)
            }

        return AppointmentServiceLineSyncPlan(
            deleteIds = deleteIds,
            updateLines = updateLines,
            insertLines = insertLines,
            orderedLines = orderedLines,
            isSemanticNoOp = isSemanticNoOp,
        )
    }
}
