/*
 * Builds editor state from a query snapshot. The snapshot, zone and holder settings go into an
 * AppointmentEditorContext, and the holder's reducer then produces a create or edit state. For
 * create requests only, billing may then be switched to package and a pending package selected.
 * Cancellation is checked before work starts and is passed to the reducer as a checkpoint.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.model.Appointment
import app.velvitix.feature.appointments.data.AppointmentEditorQuerySnapshot
import app.velvitix.feature.appointments.data.AppointmentEditorRequest
import app.velvitix.feature.appointments.domain.AppointmentBillingOption
import app.velvitix.feature.appointments.domain.AppointmentEditorContext
import app.velvitix.feature.appointments.domain.AppointmentEditorEvent
import app.velvitix.feature.appointments.domain.AppointmentEditorReducer
import app.velvitix.feature.appointments.domain.AppointmentEditorRestoredDraft
import app.velvitix.feature.appointments.domain.AppointmentEditorState
import java.time.Instant
import java.time.ZoneId
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal class ProjectedEditorStateBuilder(
    private val snapshot: AppointmentEditorQuerySnapshot,
    private val now: Instant?,
    private val zoneId: ZoneId,
    private val sessionAllowsPackageBilling: Boolean,
    private val holder: AppointmentEditorStateHolder,
    private val request: AppointmentEditorRequest,
    private val sessionCreateStartsAt: Instant?,
    private val sessionRestoredDraft: AppointmentEditorRestoredDraft?,
    private val appointment: Appointment?,
) {
    suspend operator fun invoke(): AppointmentEditorState {
        // The context is captured once so this job's ensureActive can be handed to the reducer as
        // a method reference.
        val jobContext = coroutineContext
        // Stops before any building if the coroutine is already cancelled.
        jobContext.ensureActive()
        // now must be non-null here, or the !! assertion throws NullPointerException.
        val context = AppointmentEditorContext(
            clientId = snapshot.client.id,
            services = snapshot.services,
            appointments = snapshot.appointments,
            serviceLines = snapshot.serviceLines,
            clientPackages = snapshot.clientPackages,
            packageUsages = snapshot.packageUsages,
            packageStateRelativeTo = now!!,
            zoneId = zoneId,
            allowsPackageBilling = sessionAllowsPackageBilling,
            allowsSeriesCreation = holder.allowsSeriesCreation,
            locale = holder.locale,
        )
        // Create needs both a start time and the holder's appointment id, while edit needs the
        // loaded appointment; requireNotNull throws IllegalArgumentException if the needed one is
        // null. Edit reads the current time from the holder's clock, not from now.
        val baseState = when (request) {
            is AppointmentEditorRequest.CreateForClient -> holder.reducer.create(
                context = context,
                startsAt = requireNotNull(sessionCreateStartsAt),
                restoredDraft = sessionRestoredDraft,
                cancellationCheckpoint = jobContext::ensureActive,
                appointmentId = requireNotNull(holder.createAppointmentId),
            )

            is AppointmentEditorRequest.Edit -> holder.reducer.edit(
                context = context,
                appointment = requireNotNull(appointment),
                now = holder.clock.instant(),
                restoredDraft = sessionRestoredDraft,
                cancellationCheckpoint = jobContext::ensureActive,
            )
        }
        // Preselect a package that was just created for this client, if it is offered.
        val packageId = holder.pendingCreatedPackageId
        // Edits, and creates with no pending package id, keep the reducer's state as built.
        if (request !is AppointmentEditorRequest.CreateForClient || packageId == null) return baseState
        // A pending id that is absent from the selection options is ignored, and the base state is
        // returned.
        if (baseState.packageSelectionOptions.none { it.packageId == packageId }) return baseState
        // Billing is switched to PACKAGE first, so the following selection is applied to a state
        // already billed by package.
        val billingSelection = holder.reducer.reduce(
            state = baseState,
            event = AppointmentEditorEvent.ChangeBillingOption(
                AppointmentBillingOption.PACKAGE,
            ),
        )
        // Only the final state is returned; the rest of each reduce result is dropped.
        return holder.reducer.reduce(
            state = billingSelection.state,
            event = AppointmentEditorEvent.SelectPackage(packageId),
        ).state
    }
}
