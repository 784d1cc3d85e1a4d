/*
 * Drives an appointment create or edit form as a small state machine published through a
 * StateFlow, moving between Inactive, Loading, LoadFailed and Ready. An activate call starts a
 * session, load observes the query source until a usable snapshot arrives, and projectSnapshot
 * builds the editor state on the computation dispatcher. User input on a Ready state goes through
 * the reducer, and submit effects launch create, edit, series or series-expansion mutations whose
 * results become a saved id, a warning overlay, an id rotation or a failure. Each coroutine
 * captures a session number and drops its result if the session has since changed. Every published
 * Ready state is also written to the saved-state store, so drafts and handoffs survive recreation.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.appointments.data.AppointmentEditorContextSource
import app.velvitix.feature.appointments.data.AppointmentEditorQuerySnapshot
import app.velvitix.feature.appointments.data.AppointmentEditorRequest
import app.velvitix.feature.appointments.data.AppointmentMutationRejection
import app.velvitix.feature.appointments.data.AppointmentSchedulingCommit
import app.velvitix.feature.appointments.data.AppointmentSchedulingMutator
import app.velvitix.feature.appointments.data.AppointmentSeriesCommit
import app.velvitix.feature.appointments.data.AppointmentSeriesEditPlan
import app.velvitix.feature.appointments.data.AppointmentSeriesSubmission
import app.velvitix.feature.appointments.domain.AppointmentCreationDefaults
import app.velvitix.feature.appointments.domain.AppointmentEditorEffect
import app.velvitix.feature.appointments.domain.AppointmentEditorEvent
import app.velvitix.feature.appointments.domain.AppointmentEditorMode
import app.velvitix.feature.appointments.domain.AppointmentEditorReducer
import app.velvitix.feature.appointments.domain.AppointmentEditorRestoredDraft
import app.velvitix.feature.appointments.domain.AppointmentEditorState
import app.velvitix.feature.appointments.domain.AppointmentEditorSubmission
import app.velvitix.feature.appointments.domain.AppointmentEditorValidationMessage
import app.velvitix.feature.appointments.domain.AppointmentPackageValidationError
import app.velvitix.feature.appointments.domain.restoredDraft
import app.velvitix.feature.scheduling.data.SchedulingWarningDetails
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import app.velvitix.feature.scheduling.domain.SchedulingWarningSourceFingerprint
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the Appointment editor session, its unsaved-work recovery handoff
 * and the saving of all user-filled fields.
 */
class AppointmentEditorStateHolder(
    private val queries: AppointmentEditorContextSource,
    private val mutations: AppointmentSchedulingMutator,
    internal val reducer: AppointmentEditorReducer,
    internal val clock: Clock,
    private val zoneIdProvider: ZoneIdProvider,
    private val coroutineScope: CoroutineScope,
    private val computationDispatcher: CoroutineDispatcher,
    private val savedState: AppointmentEditorSavedState = EmptyAppointmentEditorSavedState,
    internal val locale: Locale = Locale.forLanguageTag("ru-RU"),
) {
    /**
     * Starts Inactive. Loading, LoadFailed and Inactive are written here directly, and every Ready
     * value goes through publishReady so it is also persisted.
     */
    private val mutableState = MutableStateFlow<AppointmentEditorUiState>(
        AppointmentEditorUiState.Inactive,
    )
    /**
     * Read-only view for the UI; only the holder's methods change it.
     */
    val state: StateFlow<AppointmentEditorUiState> = mutableState.asStateFlow()

    /**
     * Each load and save coroutine captures this counter at launch. beginSession, beginRetry and
     * clearSession bump it, and any result whose captured value no longer matches is ignored, so
     * work from a replaced, retried or cleared session never reaches the screen.
     */
    private var sessionId = 0L
    /**
     * Request of the running session, or null before the first activation and after clearSession.
     * showLoadFailure, showReady and projectSnapshot compare it with the request their coroutine
     * was launched for.
     */
    private var activeRequest: AppointmentEditorRequest? = null
    /**
     * Kept so beginSession, beginRetry and clearSession can cancel a running load; the coroutine
     * rethrows cancellation instead of reporting a failure.
     */
    private var loadJob: Job? = null
    /**
     * Kept so a running create, edit or series mutation can be cancelled when the session ends or
     * is retried.
     */
    private var saveJob: Job? = null
    /**
     * Start time for a create session, handed to the state builder. Null after a failed default
     * calculation, in which case retryLoad computes it again.
     */
    private var createStartsAt: Instant? = null
    /**
     * Appointment id reserved for a create session. A client change keeps it, and
     * rotateCreateAppointmentId replaces it after an id conflict. It stays null in edit sessions.
     */
    internal var createAppointmentId: UUID? = null
    /**
     * Day the create session was opened for, kept so retryLoad can recompute the default start on
     * the same day.
     */
    private var createSelectedDay: Instant? = null
    /**
     * Session flag. projectSnapshot still enables packages when the edited appointment already has
     * a planned package.
     */
    private var allowsPackageBilling = true
    internal var allowsSeriesCreation = true
    /**
     * Draft re-applied when the snapshot is projected. It comes from the caller, the saved-state
     * store, a client-change snapshot, or the live editor when a created package is accepted.
     */
    private var transferredDraft: AppointmentEditorRestoredDraft? = null
    /**
     * Package created from the editor that this session is waiting for in the loaded data. It is
     * cleared, together with its saved handoff, once a snapshot has been projected for the same
     * session.
     */
    internal var pendingCreatedPackageId: UUID? = null
    /**
     * Submission held while a save runs or an overlay waits for a decision, so the series-scope,
     * overlap and series-warning confirmations can resend it unchanged.
     */
    private var pendingSubmission: AppointmentEditorSubmission? = null
    /**
     * Dates of a pending series create or expansion. confirmSeries needs both this and
     * pendingSubmission, and showSaveFailure clears both.
     */
    private var pendingSeriesStartDates: List<Instant>? = null

    /**
     * Starts a create session for a client. A draft passed in wins over one restored from the
     * saved state. The start time is taken from the draft, then initialStartsAt, then the default
     * for selectedDay.
     */
    fun activateCreate(
        clientId: UUID,
        selectedDay: Instant? = null,
        initialStartsAt: Instant? = null,
        transferredDraft: AppointmentEditorRestoredDraft? = null,
        allowsPackageBilling: Boolean = true,
        allowsSeriesCreation: Boolean = true,
    ) {
        val request = AppointmentEditorRequest.CreateForClient(clientId)
        // A repeated call for the same client while any session state is showing is ignored, so
        // re-delivery does not restart loading or discard input.
        if (activeRequest == request && mutableState.value !is AppointmentEditorUiState.Inactive) {
            return
        }
        beginSession(request)
        // beginSession leaves the saved-state store untouched, so the snapshot of an interrupted
        // session for this request can still be restored here.
        val restoredSnapshot = savedState.restore(request)
        this.transferredDraft = transferredDraft ?: restoredSnapshot?.restoredDraft
        // Reusing the restored id keeps the same appointment identity across recreation, so a
        // package handoff recorded for that id still matches.
        createAppointmentId = restoredSnapshot?.createAppointmentId ?: mutations.newAppointmentId()
        createSelectedDay = selectedDay
        this.allowsPackageBilling = allowsPackageBilling
        this.allowsSeriesCreation = allowsSeriesCreation
        // A created-package handoff is restored only when the snapshot carried a create id and
        // billing is allowed; otherwise the load does not wait for any package.
        val restoredHandoff = restoredSnapshot?.createAppointmentId?.let { appointmentId ->
            savedState.restoreCreatedPackageHandoff(request, appointmentId)
                ?.takeIf { allowsPackageBilling }
        }
        pendingCreatedPackageId = restoredHandoff
        // With billing off, any stored handoff is dropped so it cannot be picked up later.
        if (!allowsPackageBilling) {
            savedState.clearCreatedPackageHandoff()
        }
        createStartsAt = this.transferredDraft?.draft?.startsAt
            ?: initialStartsAt
            ?: defaultStartsAt(selectedDay)
        // With a start time, the load waits for the restored package if there is one. Without one,
        // the session goes straight to INVALID_TIME using the id just issued by beginSession, and
        // the user can retry.
        createStartsAt
            ?.let { load(request, restoredHandoff) }
            ?: showLoadFailure(sessionId, request, AppointmentEditorLoadFailure.INVALID_TIME)
    }

    /**
     * Starts an edit session for an existing appointment. It uses the same repeat-call guard as
     * create, has no create id or start time, and may restore a draft saved for this request.
     */
    fun activateEdit(
        appointmentId: UUID,
        allowsPackageBilling: Boolean = true,
        allowsSeriesCreation: Boolean = true,
    ) {
        val request = AppointmentEditorRequest.Edit(appointmentId)
        if (activeRequest == request && mutableState.value !is AppointmentEditorUiState.Inactive) {
            return
        }
        beginSession(request)
        this.allowsPackageBilling = allowsPackageBilling
        this.allowsSeriesCreation = allowsSeriesCreation
        transferredDraft = savedState.restore(request)?.restoredDraft
        load(request)
    }

    /**
     * Works only from a LoadFailed state whose failure is retryable. beginRetry keeps the create
     * start, draft, flags and awaited package, so the reload resumes the same session data under a
     * new session number.
     */
    fun retryLoad() {
        val failure = (mutableState.value as? AppointmentEditorUiState.LoadFailed)
            ?.takeIf { it.failure.isRetryable() }
            ?: return
        beginRetry(failure.request)
        // A create session that failed with no start time recomputes the default for the stored
        // day. If that is still null, it fails again without loading.
        if (failure.request is AppointmentEditorRequest.CreateForClient &&
            createStartsAt == null
        ) {
            createStartsAt = defaultStartsAt(createSelectedDay) ?: run {
                showLoadFailure(sessionId, failure.request, AppointmentEditorLoadFailure.INVALID_TIME)
                return
            }
        }
        load(failure.request, pendingCreatedPackageId)
    }

    /**
     * Records a package created for this create session and reloads until it shows up. Returns
     * false when the handoff does not match the session or cannot be stored.
     */
    fun acceptCreatedPackage(
        clientId: UUID,
        createAppointmentId: UUID,
        packageId: UUID,
    ): Boolean {
        val request = AppointmentEditorRequest.CreateForClient(clientId)
        val handoff = AppointmentEditorCreatedPackageHandoff(
            clientId = clientId,
            createAppointmentId = createAppointmentId,
            packageId = packageId,
        )
        when (val current = mutableState.value) {
            // While Inactive, the handoff is only stored. activateCreate picks it up once a saved
            // snapshot with the same create id is restored.
            AppointmentEditorUiState.Inactive ->
                return savedState.recordCreatedPackageHandoff(handoff)

            is AppointmentEditorUiState.Ready -> {
                // Only a create editor can adopt a package; edit mode returns false.
                val mode = current.editor.mode as? AppointmentEditorMode.CreateForClient
                    ?: return false
                if (
                    current.request != request ||
                    mode.clientId != clientId ||
                    mode.appointmentId != createAppointmentId ||
                    !current.editor.allowsPackageBilling ||
                    !current.inputEnabled ||
                    !savedState.recordCreatedPackageHandoff(handoff)
                ) return false
                // The live editor is captured as the draft so the reload keeps what the user has
                // typed.
                transferredDraft = current.editor.restoredDraft()
                pendingCreatedPackageId = packageId
                load(request, packageId)
                return true
            }

            is AppointmentEditorUiState.Loading,
            is AppointmentEditorUiState.LoadFailed,
            -> {
                // While loading or failed there is no editor yet, so the holder's own fields are
                // checked instead.
                if (
                    activeRequest != request ||
                    this.createAppointmentId != createAppointmentId ||
                    !allowsPackageBilling ||
                    !savedState.recordCreatedPackageHandoff(handoff)
                ) return false
                pendingCreatedPackageId = packageId
                // beginRetry cancels the running load and bumps the session, so that load's result
                // is dropped in favour of the one that waits for the package.
                beginRetry(request)
                load(request, packageId)
                return true
            }
        }
    }

    /**
     * Asks the reducer whether the client may be changed. Only a create editor accepting input can
     * produce a request, which carries the caller's changeId, the current client and the create
     * appointment id.
     */
    fun requestClientChange(changeId: UUID): AppointmentEditorClientChangeRequest? {
        val current = (mutableState.value as? AppointmentEditorUiState.Ready)
            ?.takeIf { it.inputEnabled }
            ?: return null
        val mode = current.editor.mode as? AppointmentEditorMode.CreateForClient
            ?: return null
        val reduction = reducer.reduce(
            state = current.editor,
            event = AppointmentEditorEvent.RequestClientChange,
        )
        // If the reducer gives no ChangeClient effect, its reduced state is discarded and nothing
        // is published.
        if (reduction.effect !is AppointmentEditorEffect.ChangeClient) return null
        publishReady(current.withEditor(reduction.state))
        return AppointmentEditorClientChangeRequest(
            changeId = changeId,
            sourceClientId = mode.clientId,
            createAppointmentId = mode.appointmentId,
        )
    }

    /**
     * Turns a change request into a handoff for the chosen client. The handoff is returned only
     * when the saved-state store accepts it as staged; otherwise the result is null.
     */
    fun stageClientChange(
        request: AppointmentEditorClientChangeRequest,
        targetClientId: UUID,
    ): AppointmentEditorClientChangeHandoff? {
        val handoff = request.handoffTo(targetClientId)
        return handoff.takeIf(savedState::stageClientChange)
    }

    /**
     * Opens the create session for the target client of a staged change, carrying over the draft
     * and create appointment id. Returns false when no matching staged or consumed snapshot
     * exists.
     */
    fun activateClientChange(
        handoff: AppointmentEditorClientChangeHandoff,
        allowsPackageBilling: Boolean = true,
        allowsSeriesCreation: Boolean = true,
    ): Boolean {
        val targetRequest = handoff.targetRequest
        // Re-delivery of a handoff already applied to the running session returns true without
        // restarting it.
        if (
            activeRequest == targetRequest &&
            createAppointmentId == handoff.createAppointmentId &&
            mutableState.value !is AppointmentEditorUiState.Inactive &&
            savedState.restoreConsumedClientChange(handoff) != null
        ) return true
        // A staged change is consumed once. A later delivery falls back to the already consumed
        // record, so activation after recreation still finds the snapshot.
        val snapshot = savedState.consumeClientChange(handoff)
            ?: savedState.restoreConsumedClientChange(handoff)
            ?: return false
        // The snapshot must belong to exactly this target client and create id; otherwise nothing
        // changes.
        if (
            snapshot.request != targetRequest ||
            snapshot.createAppointmentId != handoff.createAppointmentId
        ) return false
        beginSession(targetRequest)
        transferredDraft = snapshot.restoredDraft
        // Set after beginSession, which nulled it, so the appointment keeps its identity across
        // the client change.
        createAppointmentId = handoff.createAppointmentId
        createSelectedDay = null
        this.allowsPackageBilling = allowsPackageBilling
        this.allowsSeriesCreation = allowsSeriesCreation
        // A package handoff belongs to the previous client, so it is dropped both here and in the
        // store.
        pendingCreatedPackageId = null
        savedState.clearCreatedPackageHandoff()
        createStartsAt = snapshot.restoredDraft.draft.startsAt
        load(targetRequest)
        return true
    }

    fun cancelClientChange(request: AppointmentEditorClientChangeRequest): Boolean =
        savedState.cancelClientChange(request)

    /**
     * Builds a planner request from an editable Ready state, using the device zone as fallback.
     * Returns null when the request fails its own isValid check.
     */
    fun plannerRequestOrNull(): AppointmentPlannerRequest? {
        val current = (mutableState.value as? AppointmentEditorUiState.Ready)
            ?.takeIf { it.inputEnabled }
            ?: return null
        return AppointmentPlannerRequest(
            editorSession = current.editor.plannerSession(),
            startsAt = current.editor.draft.startsAt,
            durationMinutes = current.editor.draft.durationMinutes,
            fallbackZoneId = zoneIdProvider.currentZoneId(),
        ).takeIf { it.isValid() }
    }

    /**
     * Applies the zone picked in the planner if the callback belongs to the current editor's
     * session. Returns true even when the zone is already the same and nothing is published.
     */
    fun adoptPlannerDisplayZone(
        editorSession: AppointmentPlannerEditorSession,
        zoneId: ZoneId,
    ): Boolean {
        // The plannerSession equality rejects results from a planner opened for another
        // appointment id or client.
        val current = (mutableState.value as? AppointmentEditorUiState.Ready)
            ?.takeIf { it.inputEnabled && it.editor.plannerSession() == editorSession }
            ?: return false
        if (current.editor.zoneId != zoneId) {
            publishReady(current.withEditor(current.editor.copy(zoneId = zoneId)))
        }
        return true
    }

    /**
     * Applies the planner result as three chained steps: zone, then a ChangeStartsAt reduction,
     * then a ChangeDuration reduction, each applied to the previous result. Effects from these
     * reductions are ignored, and only the final state is published.
     */
    fun applyPlannerSelection(selection: AppointmentPlannerSelection): Boolean {
        val current = (mutableState.value as? AppointmentEditorUiState.Ready)
            ?.takeIf { it.inputEnabled && it.editor.plannerSession() == selection.editorSession }
            ?: return false
        val withZone = current.editor.copy(zoneId = selection.zoneId)
        val withStart = reducer.reduce(
            state = withZone,
            event = AppointmentEditorEvent.ChangeStartsAt(selection.startsAt),
        ).state
        val withDuration = reducer.reduce(
            state = withStart,
            event = AppointmentEditorEvent.ChangeDuration(selection.durationMinutes),
        ).state
        publishReady(current.withEditor(withDuration))
        return true
    }

    /**
     * Applies only a duration from the planner, with the same session check as a full selection.
     */
    fun applyPlannerDuration(
        editorSession: AppointmentPlannerEditorSession,
        durationMinutes: Int,
    ): Boolean {
        val current = (mutableState.value as? AppointmentEditorUiState.Ready)
            ?.takeIf { it.inputEnabled && it.editor.plannerSession() == editorSession }
            ?: return false
        val updated = reducer.reduce(
            state = current.editor,
            event = AppointmentEditorEvent.ChangeDuration(durationMinutes),
        )
        publishReady(current.withEditor(updated.state))
        return true
    }

    /**
     * Main entry for editor events while input is enabled. The reduced state is published first.
     * Submit effects are handled here and return null; any other effect is returned for the caller
     * to act on.
     */
    fun dispatch(event: AppointmentEditorEvent): AppointmentEditorEffect? {
        val current = (mutableState.value as? AppointmentEditorUiState.Ready)
            ?.takeIf { it.inputEnabled }
            ?: return null
        val reduction = reducer.reduce(current.editor, event)
        val next = current.withEditor(reduction.state)
        publishReady(next)

        return when (val effect = reduction.effect) {
            is AppointmentEditorEffect.Submit -> {
                // For an editor that offers a series-scope choice, the submission waits in
                // pendingSubmission until chooseSeriesScopeSingle or chooseSeriesScopeFollowing
                // picks a plan.
                if (next.editor.offersSeriesScopeChoice) {
                    pendingSubmission = effect.submission
                    publishReady(
                        next.copy(
                            overlay = AppointmentEditorOverlay.SeriesScopeChoice(
                                followingCount = next.editor.futureOpenFollowingCount,
                            ),
                        ),
                    )
                } else {
                    startMutation(next, effect.submission)
                }
                null
            }

            is AppointmentEditorEffect.SubmitSeries -> {
                // When an existing appointment is extended into a series, the first date is
                // dropped and only the rest become new members. For example, dates [d1, d2, d3]
                // expand with [d2, d3], and a single date leaves an empty list that
                // startExpansionMutation reports as CREATE_SERIES_FAILED.
                if (next.editor.mode is AppointmentEditorMode.Edit) {
                    startExpansionMutation(
                        current = next,
                        submission = effect.submission,
                        startDates = effect.startDates.drop(1),
                        skipsConflictingDates = false,
                        warningConfirmation = null,
                    )
                } else {
                    startSeriesMutation(
                        current = next,
                        submission = effect.submission,
                        startDates = effect.startDates,
                        skipsConflictingDates = false,
                        warningConfirmation = null,
                    )
                }
                null
            }

            else -> effect
        }
    }

    /**
     * Opens the duration picker through showOverlay, which needs input enabled.
     */
    fun openDurationPicker() {
        showOverlay(AppointmentEditorOverlay.DurationPicker)
    }

    /**
     * Applies a duration only while the duration picker is open and no save is running.
     */
    fun selectDuration(minutes: Int) {
        val current = readyWithOverlay(AppointmentEditorOverlay.DurationPicker) ?: return
        val updated = reducer.reduce(
            state = current.editor,
            event = AppointmentEditorEvent.ChangeDuration(minutes),
        )
        publishReady(current.withEditor(updated.state))
    }

    /**
     * The package picker opens only when input is enabled and the editor has at least one package
     * option.
     */
    fun openPackagePicker() {
        val current = mutableState.value as? AppointmentEditorUiState.Ready ?: return
        if (current.inputEnabled && current.editor.packageSelectionOptions.isNotEmpty()) {
            publishReady(current.copy(overlay = AppointmentEditorOverlay.PackagePicker))
        }
    }

    fun selectPackage(packageId: UUID) {
        val current = readyWithOverlay(AppointmentEditorOverlay.PackagePicker) ?: return
        publishOverlayReduction(
            current = current,
            event = AppointmentEditorEvent.SelectPackage(packageId),
        )
    }

    /**
     * The repeat end date picker opens only while series creation is available to this editor.
     */
    fun openRepeatEndDatePicker() {
        val current = mutableState.value as? AppointmentEditorUiState.Ready ?: return
        if (current.inputEnabled && current.editor.isSeriesCreationAvailable) {
            publishReady(
                current.copy(overlay = AppointmentEditorOverlay.RepeatEndDatePicker),
            )
        }
    }

    /**
     * Applies the end date through publishOverlayReduction, which also closes the picker.
     */
    fun selectRepeatEndDate(endDate: ScheduleDate) {
        val current = readyWithOverlay(AppointmentEditorOverlay.RepeatEndDatePicker) ?: return
        publishOverlayReduction(
            current = current,
            event = AppointmentEditorEvent.ChangeRepeatEndDate(endDate),
        )
    }

    /**
     * Closes only the three picker overlays. Warnings, the discard confirmation and the
     * series-scope choice are left open.
     */
    fun dismissPicker() {
        val current = mutableState.value as? AppointmentEditorUiState.Ready ?: return
        if (current.overlay in pickerOverlays) {
            publishReady(current.copy(overlay = AppointmentEditorOverlay.None))
        }
    }

    /**
     * Dismissing either overlap warning also forgets the held submission and series dates, so a
     * later confirm call has nothing to resend.
     */
    fun dismissOverlapWarning() {
        val current = mutableState.value as? AppointmentEditorUiState.Ready ?: return
        when (current.overlay) {
            is AppointmentEditorOverlay.OverlapWarning,
            is AppointmentEditorOverlay.SeriesOverlapWarning,
            -> {
                pendingSubmission = null
                pendingSeriesStartDates = null
                publishReady(current.copy(overlay = AppointmentEditorOverlay.None))
            }

            else -> Unit
        }
    }

    /**
     * Saves only this appointment using the submission held since dispatch. startMutation receives
     * the state captured before the overlay was closed but sets overlay None again itself.
     */
    fun chooseSeriesScopeSingle() {
        val current = mutableState.value as? AppointmentEditorUiState.Ready ?: return
        if (current.overlay !is AppointmentEditorOverlay.SeriesScopeChoice) return
        val submission = pendingSubmission ?: return
        publishReady(current.copy(overlay = AppointmentEditorOverlay.None))
        startMutation(current, submission)
    }

    /**
     * Saves this and the following series members with the ChangeFollowingMembers plan.
     */
    fun chooseSeriesScopeFollowing() {
        val current = mutableState.value as? AppointmentEditorUiState.Ready ?: return
        if (current.overlay !is AppointmentEditorOverlay.SeriesScopeChoice) return
        val submission = pendingSubmission ?: return
        publishReady(current.copy(overlay = AppointmentEditorOverlay.None))
        startMutation(
            current = current,
            submission = submission,
            seriesPlan = AppointmentSeriesEditPlan.ChangeFollowingMembers,
        )
    }

    /**
     * Closes the scope choice and drops the held submission without saving.
     */
    fun dismissSeriesScopeChoice() {
        val current = mutableState.value as? AppointmentEditorUiState.Ready ?: return
        if (current.overlay !is AppointmentEditorOverlay.SeriesScopeChoice) return
        pendingSubmission = null
        publishReady(current.copy(overlay = AppointmentEditorOverlay.None))
    }

    /**
     * Resends the held submission with the warning's confirmation and the plan stored in the
     * overlay, so a warned change to following members is retried as that same plan.
     */
    fun confirmOverlapWarning() {
        val current = mutableState.value as? AppointmentEditorUiState.Ready ?: return
        val overlay = current.overlay as? AppointmentEditorOverlay.OverlapWarning ?: return
        val submission = pendingSubmission ?: return
        startMutation(
            current = current,
            submission = submission,
            warningConfirmation = overlay.confirmation,
            seriesPlan = overlay.seriesPlan,
        )
    }

    fun confirmSeriesCreateAll() {
        confirmSeries(skipsConflictingDates = false)
    }

    fun confirmSeriesSkipConflicting() {
        confirmSeries(skipsConflictingDates = true)
    }

    /**
     * Shared by both series confirmations. It returns silently unless the series warning is open
     * and both the submission and the dates are still held.
     */
    private fun confirmSeries(skipsConflictingDates: Boolean) {
        val current = mutableState.value as? AppointmentEditorUiState.Ready ?: return
        val overlay = current.overlay as? AppointmentEditorOverlay.SeriesOverlapWarning ?: return
        val submission = pendingSubmission ?: return
        val startDates = pendingSeriesStartDates ?: return
        // Skipping conflicting dates is only possible when the warning offers its own confirmation.
        val confirmation = if (skipsConflictingDates) {
            overlay.skipConflictingConfirmation ?: return
        } else {
            overlay.createAllConfirmation
        }
        // An edit session retries the expansion of the existing appointment, while a create
        // session retries the series create.
        if (current.editor.mode is AppointmentEditorMode.Edit) {
            startExpansionMutation(
                current = current,
                submission = submission,
                startDates = startDates,
                skipsConflictingDates = skipsConflictingDates,
                warningConfirmation = confirmation,
            )
            return
        }
        startSeriesMutation(
            current = current,
            submission = submission,
            startDates = startDates,
            skipsConflictingDates = skipsConflictingDates,
            warningConfirmation = confirmation,
        )
    }

    /**
     * Returns true when the caller may close the editor. One step is handled per call: for
     * example, with a picker open the first call closes it, the next shows DiscardConfirmation if
     * there are unsaved changes, and only a clean editor or confirmDiscard clears the session.
     */
    fun requestDismiss(): Boolean {
        when (val current = mutableState.value) {
            AppointmentEditorUiState.Inactive -> return true
            is AppointmentEditorUiState.Loading,
            is AppointmentEditorUiState.LoadFailed,
            -> {
                clearSession()
                return true
            }

            is AppointmentEditorUiState.Ready -> {
                // Closing is refused while saving and after a save, until consumeSave takes the
                // saved id.
                if (current.isSaving || current.savedAppointmentId != null) return false
                // Overlap warnings must be confirmed or dismissed explicitly, so a back press does
                // not close them.
                if (
                    current.overlay is AppointmentEditorOverlay.OverlapWarning ||
                    current.overlay is AppointmentEditorOverlay.SeriesOverlapWarning
                ) return false
                if (current.overlay != AppointmentEditorOverlay.None) {
                    publishReady(current.copy(overlay = AppointmentEditorOverlay.None))
                    return false
                }
                if (current.editor.hasUnsavedChanges) {
                    publishReady(current.copy(overlay = AppointmentEditorOverlay.DiscardConfirmation))
                    return false
                }
                clearSession()
                return true
            }
        }
    }

    /**
     * Closes the discard confirmation and returns to editing.
     */
    fun cancelDiscard() {
        val current = readyWithOverlay(AppointmentEditorOverlay.DiscardConfirmation) ?: return
        publishReady(current.copy(overlay = AppointmentEditorOverlay.None))
    }

    /**
     * Clears the session only while the discard confirmation is showing and no save is running.
     */
    fun confirmDiscard(): Boolean {
        readyWithOverlay(AppointmentEditorOverlay.DiscardConfirmation) ?: return false
        if (mutableState.value.let { it is AppointmentEditorUiState.Ready && it.isSaving }) {
            return false
        }
        clearSession()
        return true
    }

    /**
     * Ends the session only for the id this session saved, so a consumer holding another
     * appointment id cannot close it.
     */
    fun consumeSave(appointmentId: UUID): Boolean {
        val current = mutableState.value as? AppointmentEditorUiState.Ready ?: return false
        if (current.savedAppointmentId != appointmentId) return false
        clearSession()
        return true
    }

    /**
     * Ends the session from outside: cancels jobs, clears saved state and returns to Inactive.
     */
    fun deactivate() {
        clearSession()
    }

    /**
     * Shows an overlay on an editable Ready state; otherwise does nothing.
     */
    private fun showOverlay(overlay: AppointmentEditorOverlay) {
        val current = mutableState.value as? AppointmentEditorUiState.Ready ?: return
        if (!current.inputEnabled) return
        publishReady(current.copy(overlay = overlay))
    }

    /**
     * Returns the Ready state only when this exact overlay is showing and no save is running,
     * which guards every picker selection and the discard actions.
     */
    private fun readyWithOverlay(
        overlay: AppointmentEditorOverlay,
    ): AppointmentEditorUiState.Ready? {
        val current = mutableState.value as? AppointmentEditorUiState.Ready ?: return null
        return current.takeIf { it.overlay == overlay && !it.isSaving }
    }

    /**
     * Reduces an event chosen in a picker and closes the picker in the same publish.
     */
    private fun publishOverlayReduction(
        current: AppointmentEditorUiState.Ready,
        event: AppointmentEditorEvent,
    ) {
        val updated = reducer.reduce(current.editor, event)
        publishReady(
            current.withEditor(updated.state)
                .copy(overlay = AppointmentEditorOverlay.None),
        )
    }

    /**
     * Runs a single create or edit save in a coroutine. The session and mode are captured before
     * launch, so the result is matched against the session that started it even if the editor
     * changes meanwhile.
     */
    private fun startMutation(
        current: AppointmentEditorUiState.Ready,
        submission: AppointmentEditorSubmission,
        warningConfirmation: SchedulingWarningConfirmation? = null,
        seriesPlan: AppointmentSeriesEditPlan = AppointmentSeriesEditPlan.SingleAppointment,
    ) {
        // A running save or an already saved appointment blocks a second submission.
        if (current.isSaving || current.savedAppointmentId != null) return
        // Held so a warning rejection can offer the same submission for confirmation.
        pendingSubmission = submission
        val session = sessionId
        val mode = current.editor.mode
        // isSaving is published before launch, and the input guards on other methods rely on it.
        publishReady(
            current.copy(
                isSaving = true,
                saveFailure = null,
                overlay = AppointmentEditorOverlay.None,
            ),
        )
        saveJob = coroutineScope.launch {
            val result = try {
                when (mode) {
                    is AppointmentEditorMode.CreateForClient -> mutations.create(
                        submission = submission,
                        warningConfirmation = warningConfirmation,
                    )

                    is AppointmentEditorMode.Edit -> mutations.edit(
                        submission = submission,
                        warningConfirmation = warningConfirmation,
                        seriesPlan = seriesPlan,
                    )
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so a job cancelled by beginSession, beginRetry or clearSession ends
                // quietly instead of showing a failure.
                throw cancellation
            } catch (e: Exception) {
                // Any other exception becomes CREATE_FAILED for a create and SAVE_FAILED for an
                // edit. The editor stays Ready so the user can retry.
                showSaveFailure(
                    sessionId = session,
                    mode = mode,
                    failure = when (mode) {
                        is AppointmentEditorMode.CreateForClient -> {
                            AppointmentEditorSaveFailure.CREATE_FAILED
                        }
                        is AppointmentEditorMode.Edit -> AppointmentEditorSaveFailure.SAVE_FAILED
                    },
                )
                return@launch
            }
            handleMutationResult(session, mode, submission, seriesPlan, result)
        }
    }

    /**
     * Extends an existing appointment into a series. It goes through startMutation as an edit with
     * a StartSeries plan, and the series warning confirmation travels inside the plan rather than
     * as the top-level argument.
     */
    private fun startExpansionMutation(
        current: AppointmentEditorUiState.Ready,
        submission: AppointmentEditorSubmission,
        startDates: List<Instant>,
        skipsConflictingDates: Boolean,
        warningConfirmation: SchedulingWarningConfirmation?,
    ) {
        if (current.isSaving || current.savedAppointmentId != null) return
        // An empty date list fails at once instead of sending a plan with no new members.
        if (startDates.isEmpty()) {
            showSaveFailure(
                sessionId = sessionId,
                mode = current.editor.mode,
                failure = AppointmentEditorSaveFailure.CREATE_SERIES_FAILED,
            )
            return
        }
        // Both values are held so a SeriesWarningConfirmationRequired rejection can be answered
        // through confirmSeries.
        pendingSubmission = submission
        pendingSeriesStartDates = startDates
        startMutation(
            current = current,
            submission = submission,
            warningConfirmation = null,
            seriesPlan = AppointmentSeriesEditPlan.StartSeries(
                startDates = startDates,
                skipsConflictingDates = skipsConflictingDates,
                warningConfirmation = warningConfirmation,
            ),
        )
    }

    /**
     * Creates a whole series for a create session by copying the submission's fields into an
     * AppointmentSeriesSubmission with the chosen dates and skip flag. Exceptions other than
     * cancellation become CREATE_SERIES_FAILED.
     */
    private fun startSeriesMutation(
        current: AppointmentEditorUiState.Ready,
        submission: AppointmentEditorSubmission,
        startDates: List<Instant>,
        skipsConflictingDates: Boolean,
        warningConfirmation: SchedulingWarningConfirmation?,
    ) {
        if (current.isSaving || current.savedAppointmentId != null) return
        pendingSubmission = submission
        pendingSeriesStartDates = startDates
        val session = sessionId
        val mode = current.editor.mode
        publishReady(
            current.copy(
                isSaving = true,
                saveFailure = null,
                overlay = AppointmentEditorOverlay.None,
            ),
        )
        saveJob = coroutineScope.launch {
            val result = try {
                mutations.createSeries(
                    AppointmentSeriesSubmission(
                        clientId = submission.clientId,
                        startDates = startDates,
                        durationMinutes = submission.durationMinutes,
                        serviceName = submission.serviceName,
                        priceMinor = submission.priceMinor,
                        note = submission.note,
                        plannedPackageId = submission.plannedPackageId,
                        serviceLines = submission.serviceLines,
                        skipsConflictingDates = skipsConflictingDates,
                    ),
                    warningConfirmation,
                )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                showSaveFailure(
                    sessionId = session,
                    mode = mode,
                    failure = AppointmentEditorSaveFailure.CREATE_SERIES_FAILED,
                )
                return@launch
            }
            handleSeriesMutationResult(session, mode, submission, result)
        }
    }

    /**
     * Maps a series create result onto the editor. A series warning rejection opens the series
     * overlay; rejections not handled here go to handleRejection with a single-appointment plan.
     */
    private suspend fun handleSeriesMutationResult(
        sessionId: Long,
        mode: AppointmentEditorMode,
        submission: AppointmentEditorSubmission,
        result: VelvitixTransactionResult<AppointmentSeriesCommit, AppointmentMutationRejection>,
    ) {
        if (sessionId != this.sessionId) return
        when (result) {
            is VelvitixTransactionResult.Committed -> {
                pendingSubmission = null
                pendingSeriesStartDates = null
                // The first committed appointment becomes the saved id the UI hands to
                // consumeSave. An empty commit is reported as CREATE_SERIES_FAILED.
                val savedAppointmentId = result.value.appointments.firstOrNull()?.id
                if (savedAppointmentId == null) {
                    showSaveFailure(
                        sessionId,
                        mode,
                        AppointmentEditorSaveFailure.CREATE_SERIES_FAILED,
                    )
                    return
                }
                updateReady(sessionId) { current ->
                    current.copy(
                        isSaving = false,
                        saveFailure = null,
                        overlay = AppointmentEditorOverlay.None,
                        savedAppointmentId = savedAppointmentId,
                    )
                }
            }

            is VelvitixTransactionResult.Failed -> {
                pendingSubmission = null
                pendingSeriesStartDates = null
                showSaveFailure(
                    sessionId,
                    mode,
                    AppointmentEditorSaveFailure.CREATE_SERIES_FAILED,
                )
            }

            is VelvitixTransactionResult.Rejected -> when (val reason = result.reason) {
                // For a series create, an id conflict is reported as a failure; there is no
                // rotation as in a single create.
                AppointmentMutationRejection.AppointmentIdConflict ->
                    showSaveFailure(
                        sessionId,
                        mode,
                        AppointmentEditorSaveFailure.CREATE_SERIES_FAILED,
                    )

                is AppointmentMutationRejection.SeriesWarningConfirmationRequired -> {
                    // pendingSeriesStartDates still holds the dates set by startSeriesMutation, so
                    // confirmSeries can resend them with one of the two confirmations.
                    if (sessionId != this.sessionId) return
                    pendingSubmission = submission
                    updateReady(sessionId) { current ->
                        current.copy(
                            isSaving = false,
                            overlay = AppointmentEditorOverlay.SeriesOverlapWarning(
                                days = reason.days.map { conflict ->
                                    AppointmentSeriesUiConflictDay(
                                        startsAt = conflict.startsAt,
                                        warnings = conflict.details.toAppointmentSchedulingUiWarnings(),
                                    )
                                },
                                totalCount = reason.totalCount,
                                conflictFreeCount = reason.conflictFreeCount,
                                createAllConfirmation = reason.createAllConfirmation,
                                skipConflictingConfirmation = reason.skipConflictingConfirmation,
                                displayZoneId = reason.displayZoneId,
                            ),
                        )
                    }
                }

                else -> handleRejection(
                    sessionId = sessionId,
                    mode = mode,
                    submission = submission,
                    seriesPlan = AppointmentSeriesEditPlan.SingleAppointment,
                    rejection = reason,
                )
            }
        }
    }

    /**
     * Maps a single create or edit result onto the editor. A commit stores the saved id, a
     * transaction failure shows SAVE_FAILED in either mode, and rejections go to handleRejection.
     */
    private suspend fun handleMutationResult(
        sessionId: Long,
        mode: AppointmentEditorMode,
        submission: AppointmentEditorSubmission,
        seriesPlan: AppointmentSeriesEditPlan,
        result: VelvitixTransactionResult<
            AppointmentSchedulingCommit,
            AppointmentMutationRejection,
            >,
    ) {
        if (sessionId != this.sessionId) return
        when (result) {
            is VelvitixTransactionResult.Committed -> {
                pendingSubmission = null
                updateReady(sessionId) { current ->
                    current.copy(
                        isSaving = false,
                        saveFailure = null,
                        overlay = AppointmentEditorOverlay.None,
                        savedAppointmentId = result.value.appointment.id,
                    )
                }
            }

            is VelvitixTransactionResult.Failed -> {
                pendingSubmission = null
                showSaveFailure(
                    sessionId = sessionId,
                    mode = mode,
                    failure = AppointmentEditorSaveFailure.SAVE_FAILED,
                )
            }

            is VelvitixTransactionResult.Rejected -> handleRejection(
                sessionId = sessionId,
                mode = mode,
                submission = submission,
                seriesPlan = seriesPlan,
                rejection = result.reason,
            )
        }
    }

    /**
     * Turns a rejection into editor state. Recoverable cases keep the editor Ready with a failure,
     * a validation message or a warning overlay. Missing, archived or no-longer-editable records
     * replace the editor with a LoadFailed state through showTerminalFailure.
     */
    private suspend fun handleRejection(
        sessionId: Long,
        mode: AppointmentEditorMode,
        submission: AppointmentEditorSubmission,
        seriesPlan: AppointmentSeriesEditPlan,
        rejection: AppointmentMutationRejection,
    ) {
        when (rejection) {
            is AppointmentMutationRejection.WarningConfirmationRequired -> {
                // The submission is kept and the overlay records both the confirmation and the
                // plan, so confirmOverlapWarning repeats the exact save that was warned about.
                if (sessionId != this.sessionId) return
                pendingSubmission = submission
                updateReady(sessionId) { current ->
                    current.copy(
                        isSaving = false,
                        overlay = AppointmentEditorOverlay.OverlapWarning(
                            warnings = rejection.details.toAppointmentSchedulingUiWarnings(),
                            confirmation = rejection.warning.confirmation,
                            displayZoneId = rejection.displayZoneId,
                            seriesPlan = seriesPlan,
                        ),
                    )
                }
            }

            // For a create, a new appointment id is reserved and the user is asked to save again.
            // For an edit, the id comes from the stored appointment and cannot be changed, so it
            // is shown as a plain failure.
            AppointmentMutationRejection.AppointmentIdConflict -> {
                pendingSubmission = null
                if (mode is AppointmentEditorMode.CreateForClient) {
                    rotateCreateAppointmentId(sessionId)
                } else {
                    showSaveFailure(
                        sessionId,
                        mode,
                        AppointmentEditorSaveFailure.SAVE_FAILED,
                    )
                }
            }

            is AppointmentMutationRejection.ServiceLineIdConflict -> {
                // Only the conflicting service line gets a new id; the rest of the draft stays as
                // typed.
                pendingSubmission = null
                rotateServiceLineId(sessionId, mode, rejection.lineId)
            }

            is AppointmentMutationRejection.PackageInvalid -> {
                // User-fixable package problems are shown as an editor validation message with no
                // save failure, so the user can pick another package. Other package reasons become
                // SAVE_FAILED.
                pendingSubmission = null
                if (rejection.reason in userFixablePackageFailures) {
                    updateReady(sessionId) { current ->
                        current.copy(
                            editor = current.editor.copy(
                                validationMessage = AppointmentEditorValidationMessage.UNAVAILABLE_PACKAGE,
                            ),
                            isSaving = false,
                            overlay = AppointmentEditorOverlay.None,
                        )
                    }
                } else {
                    showSaveFailure(
                        sessionId,
                        mode,
                        AppointmentEditorSaveFailure.SAVE_FAILED,
                    )
                }
            }

            AppointmentMutationRejection.InvalidPersistedSchedule -> {
                pendingSubmission = null
                showSaveFailure(
                    sessionId,
                    mode,
                    AppointmentEditorSaveFailure.SCHEDULING_CHECK_FAILED,
                )
            }

            is AppointmentMutationRejection.SchedulingCheckFailed -> {
                pendingSubmission = null
                showSaveFailure(
                    sessionId,
                    mode,
                    AppointmentEditorSaveFailure.SCHEDULING_CHECK_FAILED,
                )
            }

            // These rejections mean the record the editor is built on is no longer usable, so the
            // whole editor becomes a load failure instead of a save error.
            AppointmentMutationRejection.ClientNotFound ->
                showTerminalFailure(
                    sessionId,
                    AppointmentEditorLoadFailure.NOT_FOUND,
                )

            AppointmentMutationRejection.ClientArchived ->
                showTerminalFailure(
                    sessionId,
                    AppointmentEditorLoadFailure.ARCHIVED_CLIENT,
                )

            AppointmentMutationRejection.AppointmentNotFound,
            AppointmentMutationRejection.AppointmentBelongsToDifferentClient,
            ->
                showTerminalFailure(
                    sessionId,
                    AppointmentEditorLoadFailure.NOT_FOUND,
                )

            AppointmentMutationRejection.AppointmentNotEditable ->
                showTerminalFailure(
                    sessionId,
                    AppointmentEditorLoadFailure.NOT_EDITABLE,
                )

            // Invalid data is reported by mode, matching the exception path in startMutation.
            AppointmentMutationRejection.InvalidAppointmentData -> {
                pendingSubmission = null
                showSaveFailure(
                    sessionId = sessionId,
                    mode = mode,
                    failure = when (mode) {
                        is AppointmentEditorMode.CreateForClient -> {
                            AppointmentEditorSaveFailure.CREATE_FAILED
                        }
                        is AppointmentEditorMode.Edit -> AppointmentEditorSaveFailure.SAVE_FAILED
                    },
                )
            }

            is AppointmentMutationRejection.ServiceOriginNotFound -> {
                pendingSubmission = null
                showSaveFailure(
                    sessionId,
                    mode,
                    AppointmentEditorSaveFailure.SAVE_FAILED,
                )
            }

            AppointmentMutationRejection.EmptyAppointmentSeries -> {
                pendingSubmission = null
                pendingSeriesStartDates = null
                showSaveFailure(
                    sessionId,
                    mode,
                    AppointmentEditorSaveFailure.CREATE_SERIES_FAILED,
                )
            }

            // Rejections from series edits report SAVE_SERIES_FAILED and drop both held values.
            AppointmentMutationRejection.AppointmentNotInSeries,
            AppointmentMutationRejection.NothingToEndInSeries,
            AppointmentMutationRejection.AppointmentIsNotTheLastInSeries,
            is AppointmentMutationRejection.SeriesMemberHasPackageUsage,
            -> {
                pendingSubmission = null
                pendingSeriesStartDates = null
                showSaveFailure(
                    sessionId,
                    mode,
                    AppointmentEditorSaveFailure.SAVE_SERIES_FAILED,
                )
            }

            is AppointmentMutationRejection.SeriesWarningConfirmationRequired -> {
                // A series warning can be answered only for an edit expansion that still holds its
                // dates. Any other case is reported as CREATE_SERIES_FAILED.
                if (sessionId != this.sessionId) return
                if (mode !is AppointmentEditorMode.Edit || pendingSeriesStartDates == null) {
                    pendingSubmission = null
                    pendingSeriesStartDates = null
                    showSaveFailure(
                        sessionId,
                        mode,
                        AppointmentEditorSaveFailure.CREATE_SERIES_FAILED,
                    )
                    return
                }
                pendingSubmission = submission
                updateReady(sessionId) { current ->
                    current.copy(
                        isSaving = false,
                        overlay = AppointmentEditorOverlay.SeriesOverlapWarning(
                            days = rejection.days.map { conflict ->
                                AppointmentSeriesUiConflictDay(
                                    startsAt = conflict.startsAt,
                                    warnings = conflict.details.toAppointmentSchedulingUiWarnings(),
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
            }
        }
    }

    /**
     * Reserves a fresh create id after a conflict, stores it in the holder and in the editor mode,
     * and marks SAVE_FAILED so the next save is started by the user. publishReady then persists
     * the new id too.
     */
    private fun rotateCreateAppointmentId(sessionId: Long) {
        val replacement = mutations.newAppointmentId()
        createAppointmentId = replacement
        updateReady(sessionId) { current ->
            val mode = current.editor.mode as? AppointmentEditorMode.CreateForClient
                ?: return@updateReady current.copy(isSaving = false)
            current.copy(
                editor = current.editor.copy(
                    mode = mode.copy(appointmentId = replacement),
                ),
                isSaving = false,
                saveFailure = AppointmentEditorSaveFailure.SAVE_FAILED,
                overlay = AppointmentEditorOverlay.None,
            )
        }
    }

    /**
     * Replaces the id of the one service line the store reported as conflicting, then leaves the
     * editor with SAVE_FAILED so the user saves again.
     */
    private fun rotateServiceLineId(
        sessionId: Long,
        mode: AppointmentEditorMode,
        conflictingId: UUID,
    ) {
        val current = mutableState.value as? AppointmentEditorUiState.Ready ?: return
        if (sessionId != this.sessionId) return
        // If the reported id is not in the draft, there is nothing to rotate and the save simply
        // fails.
        val conflictingLine = current.editor.draft.serviceLines.firstOrNull { it.id == conflictingId }
        if (conflictingLine == null) {
            showSaveFailure(sessionId, mode, AppointmentEditorSaveFailure.SAVE_FAILED)
            return
        }
        // All current line ids are collected so the replacement cannot collide with another line
        // in the same draft.
        val existingIds = current.editor.draft.serviceLines.mapTo(mutableSetOf()) { it.id }
        val replacementId = newServiceLineIdNotIn(existingIds)
        if (replacementId == null) {
            showSaveFailure(sessionId, mode, AppointmentEditorSaveFailure.SAVE_FAILED)
            return
        }
        val replacementLine = conflictingLine.copy(id = replacementId)
        // The replacement is mapped into the latest Ready state; any line without the conflicting
        // id is kept as it is.
        updateReady(sessionId) { latest ->
            latest.copy(
                editor = latest.editor.withDraft(
                    latest.editor.draft.copy(
                        serviceLines = latest.editor.draft.serviceLines.map { line ->
                            if (line.id == conflictingId) replacementLine else line
                        },
                    ),
                ),
                isSaving = false,
                saveFailure = AppointmentEditorSaveFailure.SAVE_FAILED,
                overlay = AppointmentEditorOverlay.None,
            )
        }
    }

    /**
     * Draws ids from the mutator up to MAXIMUM_ID_ROTATION_ATTEMPTS times and returns the first
     * one not in existingIds, or null if every draw collided.
     */
    private fun newServiceLineIdNotIn(existingIds: Set<UUID>): UUID? {
        repeat(MAXIMUM_ID_ROTATION_ATTEMPTS) {
            val id = mutations.newServiceLineId()
            if (id !in existingIds) return id
        }
        return null
    }

    /**
     * Leaves the editor Ready with a failure banner and no overlay, and forgets the held
     * submission and series dates. updateReady skips the change if the session has moved on.
     */
    private fun showSaveFailure(
        sessionId: Long,
        @Suppress("UNUSED_PARAMETER") mode: AppointmentEditorMode,
        failure: AppointmentEditorSaveFailure,
    ) {
        pendingSubmission = null
        pendingSeriesStartDates = null
        updateReady(sessionId) { current ->
            current.copy(
                isSaving = false,
                saveFailure = failure,
                overlay = AppointmentEditorOverlay.None,
            )
        }
    }

    /**
     * Turns a save rejection into a LoadFailed state for the active request. It does nothing once
     * the session has been cleared.
     */
    private fun showTerminalFailure(
        sessionId: Long,
        failure: AppointmentEditorLoadFailure,
    ) {
        val request = activeRequest ?: return
        pendingSubmission = null
        showLoadFailure(sessionId, request, failure)
    }

    /**
     * Publishes Loading straight away, then takes the first query emission that is usable. With
     * awaitedPackageId set, emissions are skipped until isTerminalFor accepts one, so the editor
     * opens only once the new package is visible.
     */
    private fun load(
        request: AppointmentEditorRequest,
        awaitedPackageId: UUID? = null,
    ) {
        val session = sessionId
        mutableState.value = AppointmentEditorUiState.Loading(request)
        loadJob = coroutineScope.launch {
            val result = try {
                // first suspends until a matching emission. If the flow completes without one,
                // that is caught below and reported as DATABASE_READ.
                queries.observe(request)
                    .first { result -> awaitedPackageId == null || isTerminalFor(result, awaitedPackageId) }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                // A failed read is retryable from the LoadFailed state, depending on the failure's
                // isRetryable.
                showLoadFailure(
                    session,
                    request,
                    AppointmentEditorLoadFailure.DATABASE_READ,
                )
                return@launch
            }

            // A mapping failure becomes INVALID_STORED_DATA, a null snapshot becomes NOT_FOUND,
            // and anything else is projected.
            when (result) {
                is EntityMappingResult.Failure -> showLoadFailure(
                    sessionId = session,
                    request = request,
                    failure = AppointmentEditorLoadFailure.INVALID_STORED_DATA,
                )

                is EntityMappingResult.Success -> {
                    val snapshot = result.value
                    if (snapshot == null) {
                        showLoadFailure(
                            sessionId = session,
                            request = request,
                            failure = AppointmentEditorLoadFailure.NOT_FOUND,
                        )
                    } else {
                        projectSnapshot(session, request, snapshot)
                    }
                }
            }
        }
    }

    /**
     * Decides when waiting for a package ends. Failures and missing snapshots end it at once;
     * otherwise it waits for the package. For example, for package P, client packages [A] keep
     * waiting and [A, P] finish.
     */
    internal fun isTerminalFor(
        result: EntityMappingResult<AppointmentEditorQuerySnapshot?>,
        packageId: UUID,
    ): Boolean = when (result) {
        is EntityMappingResult.Failure -> true
        is EntityMappingResult.Success -> {
            val snapshot = result.value
            snapshot == null || snapshot.clientPackages.any { it.id == packageId }
        }
    }

    /**
     * Checks the snapshot against the request, then builds the editor state on the computation
     * dispatcher. It publishes the result only if the same session and request are still active.
     */
    private suspend fun projectSnapshot(
        sessionId: Long,
        request: AppointmentEditorRequest,
        snapshot: AppointmentEditorQuerySnapshot,
    ) {
        if (sessionId != this.sessionId || activeRequest != request) return
        // An archived client blocks only new appointments; edits are checked only by the
        // appointment conditions below.
        if (request is AppointmentEditorRequest.CreateForClient && snapshot.client.isArchived) {
            showLoadFailure(sessionId, request, AppointmentEditorLoadFailure.ARCHIVED_CLIENT)
            return
        }
        val appointment = snapshot.appointment
        // An edit needs the stored appointment, not deleted, with the requested id.
        if (
            request is AppointmentEditorRequest.Edit &&
            (
                appointment == null ||
                    appointment.isDeleted ||
                    appointment.id != request.appointmentId
            )
        ) {
            showLoadFailure(sessionId, request, AppointmentEditorLoadFailure.NOT_FOUND)
            return
        }
        // Only REQUESTED or CONFIRMED appointments open for editing; any other status gives
        // NOT_EDITABLE.
        if (request is AppointmentEditorRequest.Edit && appointment?.status !in editableStatuses) {
            showLoadFailure(
                sessionId,
                request,
                AppointmentEditorLoadFailure.NOT_EDITABLE,
            )
            return
        }

        // Time and zone are read once here and passed to the builder. The schedule's own zone wins
        // over the device zone.
        val now = Instant.ofEpochMilli(clock.millis())
        val zoneId = snapshot.scheduleZoneId ?: zoneIdProvider.currentZoneId()
        val transferred = transferredDraft
        val createdAt = createStartsAt
        // Packages stay enabled for an appointment that already plans one, even when this session
        // disallows package billing.
        val packagesEnabled = allowsPackageBilling || appointment?.plannedPackageId != null
        val next = try {
            withContext(computationDispatcher) {
                // The builder receives the holder itself together with the session's create start
                // and draft, read before switching threads.
                ProjectedEditorStateBuilder(
                    snapshot = snapshot,
                    now = now,
                    zoneId = zoneId,
                    sessionAllowsPackageBilling = packagesEnabled,
                    holder = this@AppointmentEditorStateHolder,
                    request = request,
                    sessionCreateStartsAt = createdAt,
                    sessionRestoredDraft = transferred,
                    appointment = appointment,
                )()
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: Exception) {
            // Any failure while building counts as invalid stored data.
            showLoadFailure(
                sessionId = sessionId,
                request = request,
                failure = AppointmentEditorLoadFailure.INVALID_STORED_DATA,
            )
            return
        }

        showReady(sessionId, request, snapshot, next)
        // The package handoff is cleared only after a successful publish in the same session, so a
        // load that is cancelled or superseded keeps waiting for it.
        if (sessionId == this.sessionId && activeRequest == request) {
            pendingCreatedPackageId = null
            savedState.clearCreatedPackageHandoff()
        }
    }

    /**
     * Publishes a freshly built Ready state if the session and request still match.
     */
    private fun showReady(
        sessionId: Long,
        request: AppointmentEditorRequest,
        snapshot: AppointmentEditorQuerySnapshot,
        editor: AppointmentEditorState,
    ) {
        if (sessionId != this.sessionId || activeRequest != request) return
        publishReady(
            AppointmentEditorUiState.Ready(
                request = request,
                client = snapshot.client,
                editor = editor,
            ),
        )
    }

    /**
     * Changes the current Ready state for a given session. When no session is passed, the current
     * one is used, so the check always passes. Non-Ready states are left alone.
     */
    private fun updateReady(
        expectedSession: Long = sessionId,
        transform: (AppointmentEditorUiState.Ready) -> AppointmentEditorUiState.Ready,
    ) {
        if (expectedSession != sessionId) return
        val current = mutableState.value as? AppointmentEditorUiState.Ready ?: return
        publishReady(transform(current))
    }

    /**
     * Every Ready publish also saves the request, the create id (null for edits) and the editor as
     * a restorable draft, so recreation resumes the latest input.
     */
    private fun publishReady(state: AppointmentEditorUiState.Ready) {
        mutableState.value = state
        savedState.save(
            AppointmentEditorSavedSnapshot(
                request = state.request,
                createAppointmentId =
                    (state.editor.mode as? AppointmentEditorMode.CreateForClient)?.appointmentId,
                restoredDraft = state.editor.restoredDraft(),
            ),
        )
    }

    /**
     * Default create start for the chosen day, or today, relative to the current time in the
     * device zone. A null result becomes INVALID_TIME.
     */
    private fun defaultStartsAt(selectedDay: Instant?): Instant? {
        val now = Instant.ofEpochMilli(clock.millis())
        return AppointmentCreationDefaults.startsAtOrNull(
            day = selectedDay ?: now,
            relativeTo = now,
            zoneId = zoneIdProvider.currentZoneId(),
        )
    }

    /**
     * Shows a load failure for the matching session and request. A failure that is not retryable
     * also clears the saved state, so the dead request is not restored later.
     */
    private fun showLoadFailure(
        sessionId: Long,
        request: AppointmentEditorRequest,
        failure: AppointmentEditorLoadFailure,
    ) {
        if (sessionId != this.sessionId || activeRequest != request) return
        if (!failure.isRetryable()) savedState.clear()
        mutableState.value = AppointmentEditorUiState.LoadFailed(request, failure)
    }

    /**
     * Resets all per-session fields and cancels jobs for a new request. It leaves the saved state
     * alone so activateCreate and activateEdit can restore from it.
     */
    private fun beginSession(request: AppointmentEditorRequest) {
        loadJob?.cancel()
        saveJob?.cancel()
        loadJob = null
        saveJob = null
        activeRequest = request
        createStartsAt = null
        createAppointmentId = null
        createSelectedDay = null
        allowsPackageBilling = true
        allowsSeriesCreation = true
        transferredDraft = null
        pendingCreatedPackageId = null
        pendingSubmission = null
        pendingSeriesStartDates = null
        // incrementExact throws on overflow instead of wrapping back to a value an old coroutine
        // might still hold.
        sessionId = Math.incrementExact(sessionId)
    }

    /**
     * Unlike beginSession, this keeps the create start, create id, draft, flags and awaited
     * package. Only jobs and held submissions are reset, under a new session number.
     */
    private fun beginRetry(request: AppointmentEditorRequest) {
        loadJob?.cancel()
        saveJob?.cancel()
        loadJob = null
        saveJob = null
        activeRequest = request
        pendingSubmission = null
        pendingSeriesStartDates = null
        sessionId = Math.incrementExact(sessionId)
    }

    /**
     * Full teardown: cancels work, resets every field, clears the saved state and returns to
     * Inactive.
     */
    private fun clearSession() {
        loadJob?.cancel()
        saveJob?.cancel()
        loadJob = null
        saveJob = null
        activeRequest = null
        createStartsAt = null
        createAppointmentId = null
        createSelectedDay = null
        allowsPackageBilling = true
        allowsSeriesCreation = true
        transferredDraft = null
        pendingCreatedPackageId = null
        pendingSubmission = null
        pendingSeriesStartDates = null
        sessionId = Math.incrementExact(sessionId)
        savedState.clear()
        mutableState.value = AppointmentEditorUiState.Inactive
    }

    private companion object {
        /**
         * Upper bound for newServiceLineIdNotIn before a conflict is reported as SAVE_FAILED.
         */
        const val MAXIMUM_ID_ROTATION_ATTEMPTS = 16

        val editableStatuses = setOf(
            AppointmentStatus.REQUESTED,
            AppointmentStatus.CONFIRMED,
        )
        /**
         * Overlays that dismissPicker may close; other overlays need their own actions.
         */
        val pickerOverlays = setOf(
            AppointmentEditorOverlay.DurationPicker,
            AppointmentEditorOverlay.PackagePicker,
            AppointmentEditorOverlay.RepeatEndDatePicker,
        )
        // Each maps to a current identity or lifecycle fact the user can resolve.
        val userFixablePackageFailures = setOf(
            AppointmentPackageValidationError.NOT_FOUND,
            AppointmentPackageValidationError.DIFFERENT_CLIENT,
            AppointmentPackageValidationError.UNAVAILABLE,
            AppointmentPackageValidationError.OUTSIDE_VALIDITY,
            AppointmentPackageValidationError.INSUFFICIENT_UNITS,
        )
    }
}

/**
 * Groups scheduling warnings for the editor UI. Appointments and calendar blocks are de-duplicated by id;
 * missing times fall back to the warning interval.
 */
fun List<SchedulingWarningDetails>.toAppointmentSchedulingUiWarnings(): AppointmentSchedulingUiWarnings {
    // True as soon as any warning comes from working hours, however many there are.
    val outsideWorkingHours = any { details ->
        details.warning.source == SchedulingWarningSourceFingerprint.OutsideWorkingHours
    }

    // distinctBy keeps the first warning for each appointment, so its name and times win over
    // later duplicates.
    val appointments = mapNotNull { details ->
        val source = details.warning.source as? SchedulingWarningSourceFingerprint.Appointment
        source?.let {
            AppointmentSchedulingUiAppointment(
                it.id,
                details.appointmentClientName,
                details.appointmentStartsAt ?: details.warning.interval.start,
                details.appointmentEndsAt ?: details.warning.interval.endExclusive
            )
        }
    }.distinctBy { it.appointmentId }

    val calendarBlocks = mapNotNull { details ->
        val source = details.warning.source as? SchedulingWarningSourceFingerprint.CalendarBlock
        source?.let {
            // A block counts as all-day only when the flag is true; null gives false.
            AppointmentSchedulingUiCalendarBlock(
                it.id,
                details.calendarBlockTitle,
                details.calendarBlockStartsAt ?: details.warning.interval.start,
                details.calendarBlockEndsAt ?: details.warning.interval.endExclusive,
                details.calendarBlockIsAllDay == true
            )
        }
    }.distinctBy { it.calendarBlockId }

    return AppointmentSchedulingUiWarnings(outsideWorkingHours, appointments, calendarBlocks)
}

/**
 * Maps the editor mode to a planner session carrying appointment id and client id. The planner
 * callbacks compare it for equality to reject results meant for another editor.
 */
private fun AppointmentEditorState.plannerSession(): AppointmentPlannerEditorSession =
    when (val editorMode = mode) {
        is AppointmentEditorMode.CreateForClient ->
            AppointmentPlannerEditorSession.Create(editorMode.appointmentId, editorMode.clientId)

        is AppointmentEditorMode.Edit ->
            AppointmentPlannerEditorSession.Edit(editorMode.appointmentId, editorMode.clientId)
    }
