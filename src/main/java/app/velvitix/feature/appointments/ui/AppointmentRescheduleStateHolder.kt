/*
 * Runs the reschedule flow for one appointment. The state moves from Inactive to Loading to Ready
 * or LoadFailed, and the planner's chosen time is turned into a submission that is saved through
 * the scheduling mutator. Between the request and the save, the holder can show overlays: a scope
 * choice, an overlap warning, a series overlap warning or an error. The pending submission is kept
 * so that the user's answer can re-send it with a series plan or a warning confirmation. A session
 * counter advances on every reload, retry and deactivate, so coroutines that finish late find
 * their captured session stale and drop their results.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.scheduling.AppointmentSeriesActionAvailability
import app.velvitix.core.domain.scheduling.AppointmentSeriesMembership
import app.velvitix.feature.appointments.data.AppointmentEditorContextSource
import app.velvitix.feature.appointments.data.AppointmentEditorRequest
import app.velvitix.feature.appointments.data.AppointmentMutationRejection
import app.velvitix.feature.appointments.data.AppointmentSchedulingMutator
import app.velvitix.feature.appointments.data.AppointmentSeriesEditPlan
import app.velvitix.feature.appointments.domain.AppointmentEditorSubmission
import app.velvitix.feature.appointments.domain.AppointmentRescheduleValues
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import java.time.Clock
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
 * The clock supplies only the "now" used when counting future series members, and the zone
 * provider supplies only the planner's fallback zone.
 */
class AppointmentRescheduleStateHolder(
    private val contextSource: AppointmentEditorContextSource,
    private val mutations: AppointmentSchedulingMutator,
    private val zoneIdProvider: ZoneIdProvider,
    private val clock: Clock,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * Only this holder writes the state. Observers see it read-only through state.
     */
    private val mutableState = MutableStateFlow<AppointmentRescheduleUiState>(
        AppointmentRescheduleUiState.Inactive,
    )

    val state: StateFlow<AppointmentRescheduleUiState> = mutableState.asStateFlow()

    /**
     * Both job handles are kept so that beginSession can cancel an in-flight load or save when the
     * session changes.
     */
    private var loadJob: Job? = null
    private var saveJob: Job? = null
    /**
     * Each session-changing call increments this value. Coroutines capture it at launch and
     * compare it afterwards to detect that they are stale.
     */
    private var sessionId = 0L
    /**
     * This is overwritten on every activate call, even one that does not reload, so a repeated
     * activate for the same appointment can still change whether scope choices are offered.
     */
    private var allowsSeriesActions = true
    /**
     * The appointment, its service lines and the client's appointments are filled only by a
     * successful load and are emptied by beginSession.
     */
    private var loadedAppointment: Appointment? = null
    private var loadedServiceLines: List<AppointmentServiceLine> = emptyList()
    private var loadedClientAppointments: List<Appointment> = emptyList()
    /**
     * This holds the submission built by requestSave while an overlay waits for the user's answer.
     * The scope and warning handlers re-send it, and dismissOverlay, a commit, a non-retryable
     * rejection or a new session clear it.
     */
    private var pendingSubmission: AppointmentEditorSubmission? = null

    fun activate(
        appointmentId: UUID,
        allowsSeriesActions: Boolean = true,
    ) {
        this.allowsSeriesActions = allowsSeriesActions
        val currentState = mutableState.value
        // A reload happens only when the holder is inactive or shows a different appointment.
        // Activating the same id while it is Loading, LoadFailed or Ready leaves everything as it
        // is, so a failed load is retried only through retryLoad.
        if (
            currentState is AppointmentRescheduleUiState.Inactive ||
            currentState.appointmentIdOrNull() != appointmentId
        ) {
            beginSession()
            mutableState.value = AppointmentRescheduleUiState.Loading(appointmentId)
            load(appointmentId)
        }
    }

    fun retryLoad() {
        // Only the LoadFailed state can be retried. It starts a fresh session and reuses the
        // failed appointment id.
        val failedState = mutableState.value as? AppointmentRescheduleUiState.LoadFailed ?: return
        beginSession()
        mutableState.value = AppointmentRescheduleUiState.Loading(failedState.appointmentId)
        load(failedState.appointmentId)
    }

    fun deactivate() {
        // Starting a session here cancels any running load or save, so their results can no longer
        // reach the Inactive state.
        beginSession()
        mutableState.value = AppointmentRescheduleUiState.Inactive
    }

    fun plannerRequestOrNull(): AppointmentPlannerRequest? {
        // A planner request is produced only in Ready, and only when the cached appointment
        // matches the Ready id. A request that fails isValid also yields null.
        val ready = mutableState.value as? AppointmentRescheduleUiState.Ready ?: return null
        val appointment = loadedAppointment?.takeIf { it.id == ready.appointmentId } ?: return null
        return AppointmentPlannerRequest(
            editorSession = AppointmentPlannerEditorSession.Edit(
                appointmentId = appointment.id,
                clientId = appointment.clientId,
            ),
            startsAt = appointment.startsAt,
            durationMinutes = appointment.durationMinutes,
            fallbackZoneId = zoneIdProvider.currentZoneId(),
        ).takeIf(AppointmentPlannerRequest::isValid)
    }

    /**
     * The return value is false only when the selection cannot belong to this state: the state is
     * not Ready, nothing is loaded, or the appointment id differs. Every other case counts as
     * handled and returns true, even when it only shows an error.
     */
    fun requestSave(selection: AppointmentPlannerSelection): Boolean {
        val ready = mutableState.value as? AppointmentRescheduleUiState.Ready ?: return false
        val appointment = loadedAppointment ?: return false
        if (selection.editorSession.appointmentId != appointment.id) {
            return false
        }
        // A second tap while a save runs, or after it has committed, is treated as handled without
        // starting another save.
        if (ready.isSaving || ready.savedAppointmentId != null) {
            return true
        }

        val submission = AppointmentRescheduleValues.submissionOrNull(
            appointment = appointment,
            serviceLines = loadedServiceLines,
            startsAt = selection.startsAt,
            durationMinutes = selection.durationMinutes,
            newLineId = mutations::newServiceLineId,
        )
        // When no submission can be built from the selection, nothing is saved and no submission
        // is kept pending. Only the generic error overlay appears.
        if (submission == null) {
            publishReady(
                ready.copy(
                    overlay = AppointmentRescheduleOverlay.Error(
                        message = "Запись осталась на прежнем времени. Попробуй ещё раз.",
                    ),
                ),
            )
            return true
        }

        // The submission is stored before the scope check, so chooseSingleScope and
        // chooseFollowingScope can send it later.
        pendingSubmission = submission
        val futureFollowingCount = futureOpenFollowingCount(appointment)
        // The decision uses the series-actions flag from the last activate together with the
        // number of future open following members. When a choice is offered, the overlay shows
        // that count and no save starts yet.
        if (
            AppointmentSeriesActionAvailability.offersScopeChoice(
                isFeatureEnabled = allowsSeriesActions,
                appointment = appointment,
                futureOpenFollowingCount = futureFollowingCount,
            )
        ) {
            publishReady(
                ready.copy(
                    overlay = AppointmentRescheduleOverlay.ScopeChoice(futureFollowingCount),
                ),
            )
        } else {
            save(submission)
        }
        return true
    }

    /**
     * This acts only while the scope choice overlay is showing, and it saves with the default
     * single-appointment plan and no warning confirmation.
     */
    fun chooseSingleScope() {
        val ready = mutableState.value as? AppointmentRescheduleUiState.Ready ?: return
        if (ready.overlay !is AppointmentRescheduleOverlay.ScopeChoice) return
        val submission = pendingSubmission ?: return
        publishReady(ready.copy(overlay = AppointmentRescheduleOverlay.None))
        save(submission)
    }

    /**
     * This is the same guard as the single scope, but it saves with a plan that moves the
     * following series members too and carries no confirmation yet.
     */
    fun chooseFollowingScope() {
        val ready = mutableState.value as? AppointmentRescheduleUiState.Ready ?: return
        if (ready.overlay !is AppointmentRescheduleOverlay.ScopeChoice) return
        val submission = pendingSubmission ?: return
        publishReady(ready.copy(overlay = AppointmentRescheduleOverlay.None))
        save(
            submission = submission,
            seriesPlan = AppointmentSeriesEditPlan.MoveFollowingMembers(),
        )
    }

    /**
     * This confirms a series overlap warning by re-sending the submission with the warning's
     * move-all confirmation, which keeps every following date.
     */
    fun moveAllSeriesDates() {
        val ready = mutableState.value as? AppointmentRescheduleUiState.Ready ?: return
        val warning = ready.overlay as? AppointmentRescheduleOverlay.SeriesOverlapWarning ?: return
        val submission = pendingSubmission ?: return
        publishReady(ready.copy(overlay = AppointmentRescheduleOverlay.None))
        save(
            submission = submission,
            seriesPlan = AppointmentSeriesEditPlan.MoveFollowingMembers(
                warningConfirmation = warning.moveAllConfirmation,
            ),
        )
    }

    fun skipConflictingSeriesDates() {
        val ready = mutableState.value as? AppointmentRescheduleUiState.Ready ?: return
        val warning = ready.overlay as? AppointmentRescheduleOverlay.SeriesOverlapWarning ?: return
        // Skipping conflicts is possible only when the rejection supplied a skip confirmation.
        // Without one, the call does nothing and the overlay stays.
        val confirmation = warning.skipConflictingConfirmation ?: return
        val submission = pendingSubmission ?: return
        publishReady(ready.copy(overlay = AppointmentRescheduleOverlay.None))
        save(
            submission = submission,
            seriesPlan = AppointmentSeriesEditPlan.MoveFollowingMembers(
                skipsConflictingDates = true,
                warningConfirmation = confirmation,
            ),
        )
    }

    /**
     * The count is taken from the cached client appointments as of the clock's current instant. It
     * is empty, so zero, after a new session clears the cache.
     */
    private fun futureOpenFollowingCount(appointment: Appointment): Int {
        return AppointmentSeriesMembership.futureOpenFollowingMembers(
            appointment = appointment,
            candidates = loadedClientAppointments,
            now = clock.instant(),
        ).size
    }

    /**
     * This re-sends the pending submission as a single-appointment save that carries the
     * confirmation from the overlap warning the user accepted.
     */
    fun confirmOverlapWarning() {
        val ready = mutableState.value as? AppointmentRescheduleUiState.Ready ?: return
        val warning = ready.overlay as? AppointmentRescheduleOverlay.OverlapWarning ?: return
        val submission = pendingSubmission ?: return
        publishReady(ready.copy(overlay = AppointmentRescheduleOverlay.None))
        save(submission = submission, warningConfirmation = warning.confirmation)
    }

    /**
     * Closing any overlay forgets the pending submission, so a later answer handler finds nothing
     * to send. When no overlay is showing, the call does nothing.
     */
    fun dismissOverlay() {
        val ready = mutableState.value as? AppointmentRescheduleUiState.Ready ?: return
        if (ready.overlay == AppointmentRescheduleOverlay.None) return
        pendingSubmission = null
        publishReady(ready.copy(overlay = AppointmentRescheduleOverlay.None))
    }

    /**
     * This returns true and deactivates only when the id matches the one recorded by a committed
     * save. That makes each saved result consumable once.
     */
    fun consumeSaved(appointmentId: UUID): Boolean {
        val ready = mutableState.value as? AppointmentRescheduleUiState.Ready ?: return false
        if (ready.savedAppointmentId != appointmentId) return false
        deactivate()
        return true
    }

    private fun load(appointmentId: UUID) {
        val expectedSession = sessionId
        // Only the first emission of the observed context is used, so later changes to the data do
        // not refresh a Ready state.
        loadJob = coroutineScope.launch {
            val snapshot = try {
                when (
                    val result = contextSource.observe(
                        AppointmentEditorRequest.Edit(appointmentId),
                    ).first()
                ) {
                    is EntityMappingResult.Failure -> {
                        showLoadFailure(
                            appointmentId = appointmentId,
                            expectedSession = expectedSession,
                            failure = AppointmentRescheduleLoadFailure.READ_FAILED,
                        )
                        return@launch
                    }

                    is EntityMappingResult.Success -> result.value
                }
            } catch (cancellation: CancellationException) {
                // Cancellation is re-thrown so that a load cancelled by a new session ends quietly
                // instead of showing a read failure.
                throw cancellation
            } catch (_: Exception) {
                showLoadFailure(
                    appointmentId = appointmentId,
                    expectedSession = expectedSession,
                    failure = AppointmentRescheduleLoadFailure.READ_FAILED,
                )
                return@launch
            }
            // A newer session has started since this load began.
            if (expectedSession != sessionId) return@launch
            // The snapshot must contain the requested appointment itself. A snapshot for a
            // different id is treated as not found.
            val appointment = snapshot?.appointment?.takeIf { it.id == appointmentId }
            when {
                snapshot == null || appointment == null -> showLoadFailure(
                    appointmentId = appointmentId,
                    expectedSession = expectedSession,
                    failure = AppointmentRescheduleLoadFailure.NOT_FOUND,
                )

                // Deleted appointments and appointments whose status is outside the editable set
                // are refused. For example, a confirmed appointment loads, while one in any other
                // status shows NOT_EDITABLE.
                appointment.isDeleted || appointment.status !in EDITABLE_STATUSES -> {
                    showLoadFailure(
                        appointmentId = appointmentId,
                        expectedSession = expectedSession,
                        failure = AppointmentRescheduleLoadFailure.NOT_EDITABLE,
                    )
                }

                else -> {
                    loadedAppointment = appointment
                    // Service lines are narrowed to this appointment for building the submission.
                    // The client's appointments are kept whole for counting series members.
                    loadedServiceLines = snapshot.serviceLines
                        .filter { it.appointmentId == appointment.id }
                    loadedClientAppointments = snapshot.appointments
                    mutableState.value = AppointmentRescheduleUiState.Ready(
                        appointmentId = appointment.id,
                        clientId = appointment.clientId,
                    )
                }
            }
        }
    }

    /**
     * A save is started only from Ready, and each call launches a new job without cancelling an
     * earlier one. The isSaving guard in requestSave keeps a second save from starting through
     * that path.
     */
    private fun save(
        submission: AppointmentEditorSubmission,
        warningConfirmation: SchedulingWarningConfirmation? = null,
        seriesPlan: AppointmentSeriesEditPlan = AppointmentSeriesEditPlan.SingleAppointment,
    ) {
        val expectedSession = sessionId
        val ready = mutableState.value as? AppointmentRescheduleUiState.Ready ?: return
        // The overlay is cleared and isSaving is set before the coroutine starts, so the UI shows
        // progress at once.
        publishReady(ready.copy(isSaving = true, overlay = AppointmentRescheduleOverlay.None))
        saveJob = coroutineScope.launch {
            val result = try {
                mutations.edit(
                    submission,
                    warningConfirmation,
                    seriesPlan,
                )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                // Any non-cancellation failure becomes null, which falls through to the generic
                // error branch below.
                null
            }
            // A newer session has started since this save began.
            if (expectedSession != sessionId) return@launch
            // The state may have left Ready during the save, for example after deactivate. In that
            // case the result is dropped.
            val current = mutableState.value as? AppointmentRescheduleUiState.Ready
                ?: return@launch
            when (result) {
                is VelvitixTransactionResult.Committed -> {
                    // After a commit, the saved id from the result is recorded for consumeSaved,
                    // and the pending submission is no longer needed.
                    pendingSubmission = null
                    publishReady(
                        current.copy(
                            isSaving = false,
                            savedAppointmentId = result.value.appointment.id,
                        ),
                    )
                }

                is VelvitixTransactionResult.Rejected -> {
                    // The overlay is published before the pending submission is cleared. Only the
                    // two warning rejections keep the submission so that the user's confirmation
                    // can re-send it.
                    publishReady(
                        current.copy(
                            isSaving = false,
                            overlay = result.reason.toOverlay(submission),
                        ),
                    )
                    if (!result.reason.keepsPendingSubmission()) {
                        pendingSubmission = null
                    }
                }

                else -> {
                    // Unknown results and exceptions drop the pending submission. The message
                    // names a series only when the failed plan was not the single-appointment one.
                    pendingSubmission = null
                    publishReady(
                        current.copy(
                            isSaving = false,
                            overlay = AppointmentRescheduleOverlay.Error(
                                if (seriesPlan is AppointmentSeriesEditPlan.SingleAppointment) {
                                    "Запись осталась на прежнем времени. Попробуй ещё раз."
                                } else {
                                    "Регулярная запись осталась на прежнем времени. Попробуй ещё раз."
                                },
                            ),
                        ),
                    )
                }
            }
        }
    }

    /**
     * This maps each rejection to what the user sees. The two warning cases carry their
     * confirmations and the pending time into the overlay, and every other case becomes an error
     * message.
     */
    private fun AppointmentMutationRejection.toOverlay(
        submission: AppointmentEditorSubmission,
    ): AppointmentRescheduleOverlay = when (this) {
        is AppointmentMutationRejection.WarningConfirmationRequired -> {
            // The confirmation stored here is what confirmOverlapWarning passes back on the retry.
            AppointmentRescheduleOverlay.OverlapWarning(
                warnings = details.toAppointmentSchedulingUiWarnings(),
                confirmation = warning.confirmation,
                displayZoneId = displayZoneId,
                pendingStartsAt = submission.startsAt,
                pendingDurationMinutes = submission.durationMinutes,
            )
        }

        is AppointmentMutationRejection.SeriesWarningConfirmationRequired -> {
            // The rejection's create-all confirmation becomes the move-all confirmation, and the
            // skip confirmation may be null, which disables skipping.
            AppointmentRescheduleOverlay.SeriesOverlapWarning(
                days = days.map { day ->
                    AppointmentSeriesUiConflictDay(
                        startsAt = day.startsAt,
                        warnings = day.details.toAppointmentSchedulingUiWarnings(),
                    )
                },
                totalCount = totalCount,
                conflictFreeCount = conflictFreeCount,
                moveAllConfirmation = createAllConfirmation,
                skipConflictingConfirmation = skipConflictingConfirmation,
                displayZoneId = displayZoneId,
                pendingStartsAt = submission.startsAt,
                pendingDurationMinutes = submission.durationMinutes,
            )
        }

        is AppointmentMutationRejection.PackageInvalid -> {
            AppointmentRescheduleOverlay.Error(
                message = AppointmentRescheduleCopy.packageFailureMessage(reason),
            )
        }

        // Schedule-check failures of either kind share one message about being unable to check
        // occupied time.
        AppointmentMutationRejection.InvalidPersistedSchedule,
        is AppointmentMutationRejection.SchedulingCheckFailed,
        -> {
            AppointmentRescheduleOverlay.Error(
                message = "Не удалось проверить занятое время.",
            )
        }

        // Series-specific refusals share one message saying the recurring appointment could not be
        // moved.
        AppointmentMutationRejection.AppointmentNotInSeries,
        is AppointmentMutationRejection.SeriesMemberHasPackageUsage,
        -> {
            AppointmentRescheduleOverlay.Error(
                message = "Не удалось перенести регулярную запись.",
            )
        }

        else -> AppointmentRescheduleOverlay.Error(
            message = "Запись осталась на прежнем времени. Попробуй ещё раз.",
        )
    }

    /**
     * Only warnings that the user can confirm keep the submission. All other rejections end the
     * attempt.
     */
    private fun AppointmentMutationRejection.keepsPendingSubmission(): Boolean {
        return this is AppointmentMutationRejection.WarningConfirmationRequired ||
            this is AppointmentMutationRejection.SeriesWarningConfirmationRequired
    }

    /**
     * A late result never revives the Inactive state. Callers still check for Ready themselves
     * before building the new state.
     */
    private fun publishReady(newState: AppointmentRescheduleUiState.Ready) {
        if (mutableState.value !is AppointmentRescheduleUiState.Inactive) {
            mutableState.value = newState
        }
    }

    private fun showLoadFailure(
        appointmentId: UUID,
        expectedSession: Long,
        failure: AppointmentRescheduleLoadFailure,
    ) {
        // A failure from a stale session is ignored, so it cannot overwrite the state of a newer
        // load.
        if (expectedSession != sessionId) return
        mutableState.value = AppointmentRescheduleUiState.LoadFailed(
            appointmentId = appointmentId,
            failure = failure,
        )
    }

    private fun beginSession() {
        // incrementExact throws on overflow instead of wrapping back to an old session value.
        sessionId = Math.incrementExact(sessionId)
        loadJob?.cancel()
        loadJob = null
        saveJob?.cancel()
        saveJob = null
        loadedAppointment = null
        loadedServiceLines = emptyList()
        loadedClientAppointments = emptyList()
        pendingSubmission = null
    }

    /**
     * The exhaustive when over the state types makes a newly added state fail to compile here
     * until it is handled.
     */
    private fun AppointmentRescheduleUiState.appointmentIdOrNull(): UUID? = when (this) {
        AppointmentRescheduleUiState.Inactive -> null
        is AppointmentRescheduleUiState.Loading -> appointmentId
        is AppointmentRescheduleUiState.LoadFailed -> appointmentId
        is AppointmentRescheduleUiState.Ready -> appointmentId
    }

    private companion object {
        /**
         * Only requested and confirmed appointments can be rescheduled. Every other status fails
         * the load as NOT_EDITABLE.
         */
        val EDITABLE_STATUSES = setOf(
            AppointmentStatus.REQUESTED,
            AppointmentStatus.CONFIRMED,
        )
    }
}
