/*
 * Drives a screen that extends an appointment series: it loads one appointment snapshot, checks
 * that extension is allowed, and publishes a Ready state holding a clamped end date and the new
 * start dates computed from it. User actions such as picking an end date, saving or resolving an
 * overlap warning copy the current Ready state and republish it. Saving calls the mutator and maps
 * the result back into the state, either as a validation message or as an overlap-warning overlay.
 * A session counter, bumped whenever a session starts, lets load and save coroutines from an
 * earlier session drop their results. The fields set during loading feed every later recalculation
 * and are cleared when a new session starts.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.AppointmentSeriesActionAvailability
import app.velvitix.core.domain.scheduling.AppointmentSeriesExtensionPlan
import app.velvitix.core.domain.scheduling.AppointmentSeriesMembership
import app.velvitix.core.domain.scheduling.AppointmentSeriesSchedule
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.appointments.data.AppointmentDetailReadSnapshot
import app.velvitix.feature.appointments.data.AppointmentDetailReadSource
import app.velvitix.feature.appointments.data.AppointmentMutationRejection
import app.velvitix.feature.appointments.data.AppointmentSchedulingMutator
import app.velvitix.feature.appointments.data.AppointmentSeriesExtensionSubmission
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation

import java.time.Clock
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * coroutineScope runs both the load job and the save job, and clock supplies the instant that the
 * new dates are planned against.
 */
internal class AppointmentSeriesExtensionStateHolder(
    private val readSource: AppointmentDetailReadSource,
    private val mutations: AppointmentSchedulingMutator,
    private val zoneIdProvider: ZoneIdProvider,
    private val clock: Clock,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * The state starts as Inactive, and publish refuses to overwrite Inactive, so late updates
     * after deactivate cannot revive the screen.
     */
    private val mutableState =
        MutableStateFlow<AppointmentSeriesExtensionUiState>(AppointmentSeriesExtensionUiState.Inactive)
    /**
     * Both job handles are kept so that beginSession can cancel whatever work is still running.
     */
    private var loadJob: Job? = null
    private var saveJob: Job? = null

    // Bumped on every new session so results of stale coroutines are ignored.
    private var sessionId = 0L
    private var anchor: Appointment? = null
    /**
     * This is the client package whose id matches the appointment's plannedPackageId. It is null
     * when there is no id or no match, and then packageCoveredCount stays null.
     */
    private var plannedPackage: ClientPackage? = null
    /**
     * These are the weekdays on which the series members fall in the schedule zone, and
     * withRecalculatedDates generates the new start dates on them.
     */
    private var weekdays: Set<ScheduleWeekday> = emptySet()
    /**
     * This holds the load instant and stays EPOCH until a load succeeds.
     */
    private var openedAt: Instant = Instant.EPOCH
    /**
     * The flag is stored even when activate returns early, so a changed value only takes effect at
     * the next load or retry.
     */
    private var allowsSeriesActions = true

    val state: StateFlow<AppointmentSeriesExtensionUiState> = mutableState.asStateFlow()

    fun activate(
        appointmentId: UUID,
        allowsSeriesActions: Boolean = true,
    ) {
        this.allowsSeriesActions = allowsSeriesActions
        val current = mutableState.value
        // Activating the appointment that is already loading, loaded or failed keeps the current
        // state as it is. For example, activate(A) while Ready(A) does nothing, while activate(B)
        // cancels A's work and loads B.
        if (current !is AppointmentSeriesExtensionUiState.Inactive && current.appointmentIdOrNull() == appointmentId) {
            return
        }

        beginSession()
        mutableState.value = AppointmentSeriesExtensionUiState.Loading(appointmentId)
        load(appointmentId)
    }

    fun retryLoad() {
        // A retry only acts from LoadFailed, and it reuses the failed appointment id.
        val failed = mutableState.value as? AppointmentSeriesExtensionUiState.LoadFailed ?: return
        beginSession()
        mutableState.value = AppointmentSeriesExtensionUiState.Loading(failed.appointmentId)
        load(failed.appointmentId)
    }

    fun deactivate() {
        // Starting a new session cancels running jobs and makes any result still in flight stale,
        // and Inactive then blocks publish.
        beginSession()
        mutableState.value = AppointmentSeriesExtensionUiState.Inactive
    }

    fun openEndDatePicker() {
        val ready = readyOrNull() ?: return
        // The picker stays closed while a save is running or when the state has no horizon.
        if (!ready.hasHorizon || ready.isSaving) return
        publish(ready.copy(overlay = AppointmentSeriesExtensionOverlay.EndDatePicker))
    }

    fun selectEndDate(date: ScheduleDate) {
        val ready = readyOrNull() ?: return
        // Both bounds must exist, or the selection is ignored. A date past the maximum becomes the
        // maximum, and a date before the first available day becomes that day.
        val minimum = ready.firstAvailableDate ?: return
        val maximum = ready.latestEndDate ?: return

        publish(
            ready.copy(
                endDate = date.coerceIn(minimum, maximum),
                overlay = AppointmentSeriesExtensionOverlay.None,
                validation = null,
            ).withRecalculatedDates(),
        )
    }

    fun dismissOverlay() {
        val ready = readyOrNull() ?: return
        // This skips republishing an unchanged state when no overlay is open.
        if (ready.overlay is AppointmentSeriesExtensionOverlay.None) return
        publish(ready.copy(overlay = AppointmentSeriesExtensionOverlay.None))
    }

    fun requestSave() {
        val ready = readyOrNull() ?: return
        // Once a save has committed, savedAppointmentId blocks a second extension of the same
        // series.
        if (ready.isSaving || ready.savedAppointmentId != null) return
        // With no new dates the mutator is never called, and only a validation message is shown.
        if (ready.startDates.isEmpty()) {
            publish(ready.copy(validation = AppointmentSeriesExtensionValidation.NO_NEW_DATES))
            return
        }

        // The first attempt carries no confirmation, so the mutator may reject it and ask for one,
        // which opens the overlap warning.
        save(
            startDates = ready.startDates,
            skipsConflictingDates = false,
            confirmation = null,
        )
    }

    fun createAllDates() {
        val ready = readyOrNull() ?: return
        // This acts only while the overlap warning is open, and it resends the same dates with the
        // create-all confirmation.
        val overlay = ready.overlay as? AppointmentSeriesExtensionOverlay.OverlapWarning ?: return
        publish(ready.copy(overlay = AppointmentSeriesExtensionOverlay.None))
        save(
            startDates = ready.startDates,
            skipsConflictingDates = false,
            confirmation = overlay.createAllConfirmation,
        )
    }

    fun skipConflictingDates() {
        val ready = readyOrNull() ?: return
        val overlay = ready.overlay as? AppointmentSeriesExtensionOverlay.OverlapWarning ?: return
        // When the rejection offered no skip confirmation, this option does nothing.
        val confirmation = overlay.skipConflictingConfirmation ?: return
        publish(ready.copy(overlay = AppointmentSeriesExtensionOverlay.None))
        save(
            startDates = ready.startDates,
            skipsConflictingDates = true,
            confirmation = confirmation,
        )
    }

    /**
     * Returns true only for the saved id. It then deactivates, so a repeated call returns false.
     */
    fun consumeSaved(appointmentId: UUID): Boolean {
        val ready = readyOrNull() ?: return false
        if (ready.savedAppointmentId != appointmentId) return false
        deactivate()
        return true
    }

    private fun load(appointmentId: UUID) {
        // The session is captured before launching so that every later step can detect that it has
        // gone stale.
        val expectedSessionId = sessionId
        loadJob = coroutineScope.launch {
            val snapshot = try {
                // Only the first emission of the observed snapshot is used, so later data changes
                // do not reload the screen.
                when (val result = readSource.observe(appointmentId)
                    .first()) {
                    is EntityMappingResult.Failure -> {
                        showLoadFailure(
                            appointmentId,
                            expectedSessionId,
                            AppointmentSeriesExtensionLoadFailure.READ_FAILED
                        )
                        return@launch
                    }

                    is EntityMappingResult.Success -> {
                        result.value
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                showLoadFailure(
                    appointmentId,
                    expectedSessionId,
                    AppointmentSeriesExtensionLoadFailure.READ_FAILED
                )
                return@launch
            }

            // A result that comes back after a new session has started is dropped.
            if (expectedSessionId != sessionId) return@launch
            // A missing snapshot, or one that belongs to another appointment, is treated as not
            // found.
            if (snapshot == null || snapshot.appointment.id != appointmentId) {
                showLoadFailure(
                    appointmentId,
                    expectedSessionId,
                    AppointmentSeriesExtensionLoadFailure.NOT_FOUND
                )
                return@launch
            }

            publishLoaded(
                appointmentId = appointmentId,
                expectedSessionId = expectedSessionId,
                snapshot = snapshot,
            )
        }
    }

    /**
     * Checks that extension is allowed, fills the session fields and builds the initial Ready
     * state with an end date already chosen.
     */
    private fun publishLoaded(
        appointmentId: UUID,
        expectedSessionId: Long,
        snapshot: AppointmentDetailReadSnapshot,
    ) {
        val appointment = snapshot.appointment
        // The zone stored with the schedule wins, and the provider's current zone is used only as
        // a fallback.
        val zoneId = snapshot.scheduleZoneId ?: zoneIdProvider.currentZoneId()
        val seriesCount = AppointmentSeriesMembership
            .laterOpenMembers(
                appointment = appointment,
                candidates = snapshot.clientAppointments,
            )
            .size
        // The count of later open members is passed to canExtendSeries, and a refusal shows as
        // NOT_AVAILABLE.
        if (!AppointmentSeriesActionAvailability.canExtendSeries(
                isFeatureEnabled = allowsSeriesActions,
                appointment = appointment,
                laterOpenMemberCount = seriesCount,
            )
        ) {
            showLoadFailure(
                appointmentId,
                expectedSessionId,
                AppointmentSeriesExtensionLoadFailure.NOT_AVAILABLE
            )
            return
        }

        val nowInstant = clock.instant()
        // openedAt is fixed here, and all later recalculations plan from this instant.
        openedAt = nowInstant
        anchor = appointment
        plannedPackage = appointment.plannedPackageId
            ?.let { packageId -> snapshot.clientPackages.firstOrNull { package_ -> package_.id == packageId } }
        weekdays = AppointmentSeriesMembership.weekdays(
            AppointmentSeriesMembership.members(
                appointment = appointment,
                candidates = snapshot.clientAppointments,
            ),
            zoneId,
        )
        val firstAvailableDate = AppointmentSeriesExtensionPlan.firstAvailableDayOrNull(
            anchorStartsAt = appointment.startsAt,
            now = nowInstant,
            zoneId = zoneId,
        )
        val candidateLatestEnd = AppointmentSeriesSchedule.latestEndDateOrNull(
            firstStartsAt = appointment.startsAt,
            zoneId = zoneId,
        )
        // The latest end is kept only when a first available day exists and is not after it.
        // Otherwise there is no range to pick from, and the end date stays null.
        val latestEnd = candidateLatestEnd?.takeIf { latest ->
            firstAvailableDate != null && firstAvailableDate <= latest
        }
        val defaultEnd = AppointmentSeriesSchedule.defaultEndDateOrNull(
            firstStartsAt = appointment.startsAt,
            zoneId = zoneId,
        )
        // The default end, or the latest end when there is no default, is clamped into the range.
        // A default that falls before the first available day moves up to that day.
        val selectedEnd = if (firstAvailableDate != null && latestEnd != null) {
            (defaultEnd ?: latestEnd).coerceIn(firstAvailableDate, latestEnd)
        } else {
            null
        }

        mutableState.value = AppointmentSeriesExtensionUiState.Ready(
            appointmentId = appointmentId,
            weekdays = ScheduleWeekday.entries.filter { weekday -> weekday in weekdays },
            anchorStartsAt = appointment.startsAt,
            durationMinutes = appointment.durationMinutes,
            firstAvailableDate = if (latestEnd != null) firstAvailableDate else null,
            latestEndDate = latestEnd,
            endDate = selectedEnd,
            startDates = emptyList(),
            packageCoveredCount = null,
            zoneId = zoneId,
        ).withRecalculatedDates()
    }

    /**
     * Dates are computed against openedAt, not the current clock, so the list does not shift while
     * the screen stays open. packageCoveredCount is null when no planned package was found.
     */
    private fun AppointmentSeriesExtensionUiState.Ready.withRecalculatedDates(): AppointmentSeriesExtensionUiState.Ready {
        val startDates = AppointmentSeriesExtensionPlan.newStartDates(
            anchorStartsAt = anchorStartsAt,
            weekdays = this@AppointmentSeriesExtensionStateHolder.weekdays,
            endDate = endDate,
            now = openedAt,
            zoneId = zoneId,
        )
        // This counts how many of the new start dates the planned package covers, using the
        // schedule zone.
        val usageCount = plannedPackage?.let { package_ ->
            startDates.count { startsAt -> package_.includesUsageDate(startsAt, zoneId) }
        }
        return copy(startDates = startDates, packageCoveredCount = usageCount)
    }

    private fun save(
        startDates: List<Instant>,
        skipsConflictingDates: Boolean,
        confirmation: SchedulingWarningConfirmation?,
    ) {
        // The current Ready state is read again, so the request id and the published copy match
        // the state at the time of the call.
        val ready = readyOrNull() ?: return
        val expectedSessionId = sessionId
        // The overlay and validation are cleared and isSaving is set before the call, which blocks
        // repeat saves and the picker.
        publish(
            ready.copy(
                isSaving = true,
                overlay = AppointmentSeriesExtensionOverlay.None,
                validation = null,
            ),
        )

        saveJob = coroutineScope.launch {
            // A thrown exception other than cancellation becomes null and is reported the same way
            // as Failed.
            val result = try {
                mutations.extendSeries(
                    submission = AppointmentSeriesExtensionSubmission(
                        anchorAppointmentId = ready.appointmentId,
                        startDates = startDates,
                        skipsConflictingDates = skipsConflictingDates,
                    ),
                    warningConfirmation = confirmation,
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                null
            }

            // Results from an older session, or from a session that is no longer Ready, are
            // discarded.
            if (expectedSessionId != sessionId) return@launch
            val current = readyOrNull() ?: return@launch
            when (result) {
                is VelvitixTransactionResult.Committed -> {
                    // savedAppointmentId is set to the anchor id, which is the id that
                    // consumeSaved expects.
                    publish(
                        current.copy(
                            isSaving = false,
                            savedAppointmentId = current.appointmentId,
                        ),
                    )
                }

                is VelvitixTransactionResult.Rejected -> {
                    publish(applyRejection(current, result.reason))
                }

                is VelvitixTransactionResult.Failed,
                null,
                    -> {
                    publish(
                        current.copy(
                            isSaving = false,
                            validation = AppointmentSeriesExtensionValidation.SAVE_FAILED,
                        ),
                    )
                }
            }
        }
    }

    private fun applyRejection(
        ready: AppointmentSeriesExtensionUiState.Ready,
        rejection: AppointmentMutationRejection,
    ): AppointmentSeriesExtensionUiState.Ready {
        when (rejection) {
            is AppointmentMutationRejection.SeriesWarningConfirmationRequired -> {
                return ready.copy(
                    isSaving = false,
                    overlay = AppointmentSeriesExtensionOverlay.OverlapWarning(
                        days = rejection.days.map { day ->
                            AppointmentSeriesUiConflictDay(
                                startsAt = day.startsAt,
                                warnings = day.details.toAppointmentSchedulingUiWarnings(),
                            )
                        },
                        totalCount = rejection.totalCount,
                        conflictFreeCount = rejection.conflictFreeCount,
                        createAllConfirmation = rejection.createAllConfirmation,
                        skipConflictingConfirmation = rejection.skipConflictingConfirmation,
                        displayZoneId = rejection.displayZoneId,
                    ),
                )
            }

            // Schedule problems are shown as a failed check.
            AppointmentMutationRejection.InvalidPersistedSchedule,
            is AppointmentMutationRejection.SchedulingCheckFailed,
                -> {
                return ready.copy(
                    isSaving = false,
                    validation = AppointmentSeriesExtensionValidation.CHECK_FAILED,
                )
            }

            // These rejections mean the anchor is no longer a valid series end, so they are shown
            // as a read failure.
            AppointmentMutationRejection.AppointmentNotFound,
            AppointmentMutationRejection.AppointmentNotInSeries,
            AppointmentMutationRejection.AppointmentIsNotTheLastInSeries,
                -> {
                return ready.copy(
                    isSaving = false,
                    validation = AppointmentSeriesExtensionValidation.READ_FAILED,
                )
            }

            else -> {
                return ready.copy(
                    isSaving = false,
                    validation = AppointmentSeriesExtensionValidation.SAVE_FAILED,
                )
            }
        }
    }

    private fun readyOrNull(): AppointmentSeriesExtensionUiState.Ready? =
        mutableState.value as? AppointmentSeriesExtensionUiState.Ready

    private fun publish(value: AppointmentSeriesExtensionUiState.Ready) {
        // Only Inactive is guarded here. Callers pass a copy of the Ready state, so it overwrites
        // only Ready in practice.
        if (mutableState.value is AppointmentSeriesExtensionUiState.Inactive) return
        mutableState.value = value
    }

    private fun showLoadFailure(
        appointmentId: UUID,
        expectedSessionId: Long,
        failure: AppointmentSeriesExtensionLoadFailure,
    ) {
        // Failures reported by a superseded session are ignored.
        if (expectedSessionId != sessionId) return
        mutableState.value = AppointmentSeriesExtensionUiState.LoadFailed(appointmentId, failure)
    }

    private fun beginSession() {
        // incrementExact throws on overflow instead of wrapping back to an old session id.
        sessionId = Math.incrementExact(sessionId)
        loadJob?.cancel()
        loadJob = null
        saveJob?.cancel()
        saveJob = null
        // openedAt and allowsSeriesActions are not reset here. openedAt is set again on the next
        // successful load.
        anchor = null
        plannedPackage = null
        weekdays = emptySet()
    }

    /**
     * Gives the appointment id carried by any active state, or null for Inactive.
     */
    private fun AppointmentSeriesExtensionUiState.appointmentIdOrNull(): UUID? =
        when (this) {
            AppointmentSeriesExtensionUiState.Inactive -> null
            is AppointmentSeriesExtensionUiState.Loading -> appointmentId
            is AppointmentSeriesExtensionUiState.LoadFailed -> appointmentId
            is AppointmentSeriesExtensionUiState.Ready -> appointmentId
        }
}
