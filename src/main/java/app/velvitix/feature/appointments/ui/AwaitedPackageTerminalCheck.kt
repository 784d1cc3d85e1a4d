/*
 * Decides whether a query result ends the wait for a package. With no awaited package id the
 * answer is always true; otherwise the holder's isTerminalFor judges the result against that id.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.appointments.data.AppointmentEditorQuerySnapshot
import java.util.UUID

private class AwaitedPackageTerminalCheck(
    private val awaitedPackageId: UUID?,
    private val holder: AppointmentEditorStateHolder,
) {
    suspend operator fun invoke(result: EntityMappingResult<AppointmentEditorQuerySnapshot>): Boolean {
        val packageId = awaitedPackageId ?: return true
        return holder.isTerminalFor(result, packageId)
    }
}
