/*
 * Runs the onboarding flow. Local progress lives in a MutableStateFlow that is combined with the
 * device settings flow to build OnboardingUiState, and each change is persisted through
 * savedState. User actions pass through session guards that reject edits while a submission runs,
 * while an error or schedule conflicts are shown, or when settings are not freshly read. Skip and
 * complete launch a coroutine tagged with a generation number. Completion commits the schedule
 * first, then writes settings, then waits until the settings flow reports completion. Results from
 * a superseded generation are dropped.
 */
package app.velvitix.feature.onboarding.ui

import app.velvitix.app.environment.DeviceSettingsPresenter
import app.velvitix.app.environment.DeviceSettingsState
import app.velvitix.core.common.id.UuidGenerator
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.preferences.DeviceSettings
import app.velvitix.core.preferences.DeviceSettingsRepository
import app.velvitix.core.presentation.time.TimeOfDayFormat
import app.velvitix.feature.scheduling.data.SchedulingWarningDetails
import app.velvitix.feature.scheduling.data.SchedulingWarningDetailsSource
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import app.velvitix.feature.scheduling.domain.SchedulingWarningFingerprint
import app.velvitix.feature.scheduling.ui.ScheduleIntervalDraft
import app.velvitix.feature.scheduling.ui.SchedulingWarningFormatter
import app.velvitix.feature.scheduling.ui.SchedulingWarningPresentation
import app.velvitix.feature.scheduling.ui.WorkScheduleEditorDraft
import app.velvitix.feature.scheduling.ui.WorkScheduleEditorSavedSnapshot
import app.velvitix.feature.scheduling.ui.WorkScheduleEditorUiState
import java.time.Clock
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * A one-to-one mapping from the internal submission to the kind exposed in UI state.
 */
internal fun OnboardingSubmission.toUiKind(): OnboardingSubmissionKind =
    when (this) {
        OnboardingSubmission.SKIP -> OnboardingSubmissionKind.SKIP
        OnboardingSubmission.COMPLETE -> OnboardingSubmissionKind.COMPLETE
    }

/**
 * Seeds the editable preference draft from the stored settings when the local state has none yet.
 */
private fun DeviceSettings.toPreferencesDraft(): OnboardingPreferencesDraft =
    OnboardingPreferencesDraft(
        areClientPackagesEnabled = areClientPackagesEnabled,
        areExpensesEnabled = areExpensesEnabled,
    )

/**
 * Restores the state after recreation. A saved snapshot always carries preferences, so the
 * restored state counts as seeded. Submission flags, the error and conflicts are not part of the
 * snapshot, so they take OnboardingLocalState's defaults.
 */
private fun OnboardingSavedSnapshot.toLocalState(): OnboardingLocalState =
    OnboardingLocalState(
        step = step,
        destination = destination,
        preferences = OnboardingPreferencesDraft(areClientPackagesEnabled, areExpensesEnabled),
        workScheduleSnapshot = workScheduleSnapshot,
        workScheduleEditorSnapshot = workScheduleEditorSnapshot,
        importedClientCount = importedClientCount,
    )

/**
 * Returns null until preferences are seeded, so nothing is persisted before
 * initializedFreshSession has run. Transient submission, error and conflict fields are not saved.
 */
private fun OnboardingLocalState.toSavedSnapshotOrNull(): OnboardingSavedSnapshot? {
    val currentPreferences = preferences ?: return null
    return OnboardingSavedSnapshot(
        step = step,
        destination = destination,
        areClientPackagesEnabled = currentPreferences.areClientPackagesEnabled,
        areExpensesEnabled = currentPreferences.areExpensesEnabled,
        workScheduleSnapshot = workScheduleSnapshot,
        workScheduleEditorSnapshot = workScheduleEditorSnapshot,
        importedClientCount = importedClientCount,
    )
}

/**
 * Adds with a clamp at Int.MAX_VALUE instead of wrapping; for example Int.MAX_VALUE - 3 plus 5
 * gives Int.MAX_VALUE. Assumes value is non-negative, and recordImportedClients passes only
 * positive counts.
 */
private fun Int.saturatedPlus(value: Int): Int =
    if (this > Int.MAX_VALUE - value) Int.MAX_VALUE else this + value

/**
 * The default sharing policy keeps the combined upstream running for
 * CONFIGURATION_CHANGE_GRACE_MILLIS after the last subscriber leaves, so a brief resubscribe does
 * not restart it.
 */
internal class OnboardingStateHolder(
    private val deviceSettingsPresenter: DeviceSettingsPresenter,
    private val deviceSettingsRepository: DeviceSettingsRepository,
    private val scheduleCommitter: OnboardingScheduleCommitter,
    private val warningDetailsSource: SchedulingWarningDetailsSource,
    private val uuidGenerator: UuidGenerator,
    private val clock: Clock,
    private val zoneIdProvider: ZoneIdProvider,
    locale: Locale,
    timeOfDay: TimeOfDayFormat,
    private val coroutineScope: CoroutineScope,
    private val savedState: OnboardingSavedState = EmptyOnboardingSavedState,
    sharingStarted: SharingStarted = SharingStarted.WhileSubscribed(CONFIGURATION_CHANGE_GRACE_MILLIS, 0L),
) : OnboardingPresenter {
    /**
     * The local part of the UI state. It is written only through publish, so savedState stays in
     * step with it.
     */
    private val localState: MutableStateFlow<OnboardingLocalState>
    @Volatile private var locale = locale
    @Volatile private var timeOfDay = timeOfDay
    /**
     * Incremented once per submission. Each launched coroutine captures its value, and every
     * completion handler compares against it, so a stale coroutine cannot overwrite newer state.
     * incrementExact throws rather than wrapping on overflow.
     */
    private var submissionGeneration = 0L
    private var submissionJob: Job? = null
    /**
     * The token from the last RequiresConfirmation result. confirmScheduleConflicts consumes it,
     * and clearPendingCompletion drops it on any edit or new submission.
     */
    private var pendingConfirmation: SchedulingWarningConfirmation? = null
    /**
     * Kept so that updatePresentationContext can reformat the shown conflicts for a new locale or
     * time format.
     */
    private var pendingWarningDetails: List<SchedulingWarningDetails>? = null
    /**
     * The submission that retry() re-runs. beginSubmission sets it. It is cleared on success, on
     * cancellation, on a conflict result and when the error is dismissed, but it is kept after a
     * failure.
     */
    private var retrySubmission: OnboardingSubmission? = null

    override val onboardingState: StateFlow<OnboardingUiState>

    /**
     * localState must be assigned before onboardingState, because the initial value is built
     * synchronously from localState.value. That lets onboardingState.value be read before any
     * collector starts.
     */
    init {
        localState =
            MutableStateFlow(
                savedState.restore()?.toLocalState() ?: OnboardingLocalState(),
            )
        onboardingState =
            combine(
                deviceSettingsPresenter.deviceSettingsState,
                localState,
            ) { deviceSettingsState, localState ->
                buildUiState(deviceSettingsState = deviceSettingsState, local = localState)
            }.stateIn(
                scope = coroutineScope,
                started = sharingStarted,
                initialValue =
                    buildUiState(
                        deviceSettingsState = deviceSettingsPresenter.deviceSettingsState.value,
                        local = localState.value,
                    ),
            )
    }

    /**
     * Stores the new context and, if conflicts are currently shown, reformats them from the kept
     * details using the zone of the saved schedule draft.
     */
    override fun updatePresentationContext(
        locale: Locale,
        timeOfDay: TimeOfDayFormat,
    ) {
        this.locale = locale
        this.timeOfDay = timeOfDay
        val details = pendingWarningDetails ?: return
        val local = localState.value
        // With no visible conflicts there is nothing to reformat; the new locale still applies to
        // the next formatting.
        if (local.conflictDescriptions.isEmpty()) return
        val zoneId = local.workScheduleSnapshot?.draft?.zoneId ?: return
        publish(
            local.copy(
                conflictDescriptions =
                    SchedulingWarningFormatter.format(
                        details = details,
                        presentation = SchedulingWarningPresentation.WORK_SCHEDULE,
                        zoneId = zoneId,
                        locale = locale,
                        timeOfDay = timeOfDay,
                    ),
            ),
        )
    }

    /**
     * Moves forward only from an editable step with fresh settings. At GETTING_STARTED next is
     * null, so the call does nothing.
     */
    override fun next() {
        val local = editableStepSession() ?: return
        val next = local.step.next ?: return
        clearPendingCompletion()
        publish(local.copy(step = next))
    }

    /**
     * Unlike next, navigableStepSession does not look at device settings, so going back still
     * works while settings are refreshing or failed, as long as preferences are seeded.
     */
    override fun previous() {
        val local = navigableStepSession() ?: return
        val previous = local.step.previous ?: return
        clearPendingCompletion()
        publish(local.copy(step = previous))
    }

    /**
     * Checks the UI gate first, then requires Ready settings without completed onboarding; seeding
     * preferences may happen here as a side effect.
     */
    override fun skip() {
        val ready = onboardingState.value as? OnboardingUiState.Ready ?: return
        if (!ready.canSkip) return
        val local = initializedFreshSession() ?: return
        startSkip(local)
    }

    override fun complete() {
        val ready = onboardingState.value as? OnboardingUiState.Ready ?: return
        if (!ready.canComplete) return
        val local = initializedFreshSession() ?: return
        startCompletion(local = local, warningConfirmation = null)
    }

    /**
     * Returns early when the value is unchanged, so a repeated toggle neither clears a pending
     * confirmation nor rewrites saved state.
     */
    override fun setClientPackagesEnabled(enabled: Boolean) {
        val local = editableStepSession(requiredStep = OnboardingStep.PREFERENCES) ?: return
        val preferences = local.preferences ?: return
        if (preferences.areClientPackagesEnabled == enabled) return
        clearPendingCompletion()
        publish(local.copy(preferences = preferences.copy(areClientPackagesEnabled = enabled)))
    }

    override fun setExpensesEnabled(enabled: Boolean) {
        val local = editableStepSession(requiredStep = OnboardingStep.PREFERENCES) ?: return
        val preferences = local.preferences ?: return
        if (preferences.areExpensesEnabled == enabled) return
        clearPendingCompletion()
        publish(local.copy(preferences = preferences.copy(areExpensesEnabled = enabled)))
    }

    /**
     * The flag is compared with whether a schedule snapshot exists. Turning it off drops both the
     * saved and the editor snapshot and returns to the step view.
     */
    override fun setWorkScheduleEnabled(enabled: Boolean) {
        val local = editableStepSession(requiredStep = OnboardingStep.WORK_SCHEDULE) ?: return
        if (enabled == (local.workScheduleSnapshot != null)) return
        clearPendingCompletion()
        if (!enabled) {
            publish(
                local.copy(
                    workScheduleSnapshot = null,
                    workScheduleEditorSnapshot = null,
                    destination = OnboardingDestination.STEP,
                ),
            )
            return
        }
        // A new schedule starts today in the device zone. If the instant cannot be converted to a
        // ScheduleDate, the toggle is ignored and no snapshot is created.
        val zoneId = zoneIdProvider.currentZoneId()
        val effectiveFrom = ScheduleDate.fromInstantOrNull(clock.instant(), zoneId) ?: return
        val draft =
            WorkScheduleEditorDraft.standard(
                effectiveFrom = effectiveFrom,
                zoneId = zoneId,
                uuidGenerator = uuidGenerator,
            )
        // The snapshot gets two freshly generated ids alongside the standard draft.
        publish(
            local.copy(
                workScheduleSnapshot =
                    WorkScheduleEditorSavedSnapshot(
                        null,
                        uuidGenerator.generate(),
                        uuidGenerator.generate(),
                        draft,
                    ),
            ),
        )
    }

    /**
     * The editor works on its own snapshot. saveWorkScheduleEditor replaces the saved one with it,
     * and closeWorkScheduleEditor drops it, so abandoned edits never reach workScheduleSnapshot.
     */
    override fun openWorkScheduleEditor() {
        val local = editableStepSession(requiredStep = OnboardingStep.WORK_SCHEDULE) ?: return
        val snapshot = local.workScheduleSnapshot ?: return
        clearPendingCompletion()
        publish(
            local.copy(
                destination = OnboardingDestination.WORK_SCHEDULE_EDITOR,
                workScheduleEditorSnapshot = snapshot.copy(draft = snapshot.draft.copy()),
            ),
        )
    }

    /**
     * Only blocked while submitting; unlike the step guards it also works while an error or
     * conflicts are shown.
     */
    override fun closeWorkScheduleEditor() {
        val local = localState.value
        if (local.destination != OnboardingDestination.WORK_SCHEDULE_EDITOR || local.isSubmitting) return
        publish(
            local.copy(
                destination = OnboardingDestination.STEP,
                workScheduleEditorSnapshot = null,
            ),
        )
    }

    /**
     * Revalidates against today's date at save time. If the draft says today but midnight has
     * passed since, effectiveFrom is now before the minimum and the save is refused.
     */
    override fun saveWorkScheduleEditor() {
        val local = editableEditorSession() ?: return
        val editor = local.workScheduleEditorSnapshot ?: return
        val minimumDate = ScheduleDate.fromInstantOrNull(clock.instant(), editor.draft.zoneId) ?: return
        if (!editor.draft.isValid || editor.draft.effectiveFrom < minimumDate) return
        publish(
            local.copy(
                workScheduleSnapshot = editor,
                workScheduleEditorSnapshot = null,
                destination = OnboardingDestination.STEP,
            ),
        )
    }

    /**
     * Dates earlier than today in the draft's zone leave the draft unchanged, which
     * updateEditorDraft treats as a no-op.
     */
    override fun updateWorkScheduleEffectiveDate(value: ScheduleDate) {
        updateEditorDraft { draft ->
            val minimum = ScheduleDate.fromInstantOrNull(clock.instant(), draft.zoneId)
            if (minimum == null || value < minimum) draft else draft.withEffectiveFrom(value)
        }
    }

    override fun updateWorkScheduleDayEnabled(
        weekday: ScheduleWeekday,
        enabled: Boolean,
    ) {
        updateEditorDraft { draft -> draft.withDayEnabled(weekday, enabled, uuidGenerator) }
    }

    override fun updateWorkScheduleIntervalStart(
        weekday: ScheduleWeekday,
        intervalId: UUID,
        minute: Int,
    ) {
        updateEditorInterval(weekday, intervalId) { interval -> interval.copy(startMinute = minute) }
    }

    override fun updateWorkScheduleIntervalEnd(
        weekday: ScheduleWeekday,
        intervalId: UUID,
        minute: Int,
    ) {
        updateEditorInterval(weekday, intervalId) { interval -> interval.copy(endMinute = minute) }
    }

    /**
     * An end at MINUTES_PER_DAY, which is 1440, becomes 1439 (LAST_EDITABLE_MINUTE); any other end
     * is returned unchanged, so the call does nothing.
     */
    override fun makeWorkScheduleIntervalEndEditable(
        weekday: ScheduleWeekday,
        intervalId: UUID,
    ) {
        updateEditorInterval(weekday, intervalId) { interval ->
            if (interval.endMinute == MINUTES_PER_DAY) {
                interval.copy(endMinute = LAST_EDITABLE_MINUTE)
            } else {
                interval
            }
        }
    }

    override fun addWorkScheduleInterval(weekday: ScheduleWeekday) {
        updateEditorDraft { draft -> draft.withAddedInterval(weekday, uuidGenerator) }
    }

    override fun deleteWorkScheduleInterval(
        weekday: ScheduleWeekday,
        intervalId: UUID,
    ) {
        updateEditorDraft { draft -> draft.withRemovedInterval(weekday, intervalId) }
    }

    /**
     * Child destinations of the last step open only from the plain step view, and they clear any
     * pending confirmation.
     */
    override fun openContactImport() {
        val local = editableStepSession(requiredStep = OnboardingStep.GETTING_STARTED) ?: return
        clearPendingCompletion()
        publish(local.copy(destination = OnboardingDestination.CONTACT_IMPORT))
    }

    override fun closeContactImport() {
        closeChildDestination(OnboardingDestination.CONTACT_IMPORT)
    }

    /**
     * Counts of zero or less are ignored. Counts are accepted only while the import destination is
     * open and preferences are seeded, and they accumulate with saturation.
     */
    override fun recordImportedClients(count: Int) {
        if (count <= 0) return
        val local = localState.value
        if (
            local.destination != OnboardingDestination.CONTACT_IMPORT ||
            local.preferences == null ||
            local.isSubmitting
        ) {
            return
        }
        publish(
            local.copy(importedClientCount = local.importedClientCount.saturatedPlus(count)),
        )
    }

    override fun openUserGuide() {
        val local = editableStepSession(requiredStep = OnboardingStep.GETTING_STARTED) ?: return
        clearPendingCompletion()
        publish(local.copy(destination = OnboardingDestination.USER_GUIDE))
    }

    override fun closeUserGuide() {
        closeChildDestination(OnboardingDestination.USER_GUIDE)
    }

    /**
     * Resubmits completion with the pending token. Requires visible conflicts, fresh settings, no
     * running submission and the last step. The token is read into a local before startCompletion,
     * because beginSubmission clears pendingConfirmation.
     */
    override fun confirmScheduleConflicts() {
        val ready = onboardingState.value as? OnboardingUiState.Ready ?: return
        val confirmation = pendingConfirmation ?: return
        if (!ready.hasScheduleConflicts || ready.isSubmitting || !ready.isReadFresh) return
        val local = initializedFreshSession() ?: return
        if (local.step != OnboardingStep.GETTING_STARTED) return
        startCompletion(local = local, warningConfirmation = confirmation)
    }

    /**
     * Dropping the token means that confirming later needs a new completion attempt that yields a
     * new one.
     */
    override fun dismissScheduleConflicts() {
        val local = localState.value
        if (local.isSubmitting || local.conflictDescriptions.isEmpty()) return
        clearPendingCompletion()
        publish(local.copy(conflictDescriptions = emptyList()))
    }

    /**
     * Clearing retrySubmission makes a later retry() a no-op until a new submission starts.
     */
    override fun dismissCompletionError() {
        val local = localState.value
        if (local.isSubmitting || local.completionError == null) return
        retrySubmission = null
        publish(local.copy(completionError = null))
    }

    /**
     * When settings are stale or failed, retry reloads them instead of resubmitting. With fresh
     * settings it re-runs the last failed submission kind; with none recorded it does nothing.
     */
    override fun retry() {
        when (val state = onboardingState.value) {
            OnboardingUiState.Loading -> Unit
            OnboardingUiState.LoadFailed -> deviceSettingsPresenter.retryDeviceSettings()
            is OnboardingUiState.Ready -> {
                if (!state.isReadFresh) {
                    deviceSettingsPresenter.retryDeviceSettings()
                    return
                }
                if (state.isSubmitting) return
                val local = initializedFreshSession() ?: return
                when (retrySubmission) {
                    OnboardingSubmission.SKIP -> startSkip(local)
                    OnboardingSubmission.COMPLETE -> startCompletion(local = local, warningConfirmation = null)
                    null -> Unit
                }
            }
        }
    }

    /**
     * Skip writes neither the schedule nor the preferences; it only marks onboarding skipped and
     * waits for the settings flow to show completion. The generation is read after beginSubmission
     * has incremented it.
     */
    private fun startSkip(local: OnboardingLocalState) {
        if (local.preferences == null) return
        if (!beginSubmission(OnboardingSubmission.SKIP, local)) return
        val generation = submissionGeneration
        submissionJob =
            coroutineScope.launch {
                try {
                    deviceSettingsRepository.skipOnboarding()
                    awaitCanonicalOnboardingCompletion()
                    finishSuccessfully(generation)
                } catch (error: CancellationException) {
                    cancelSubmission(generation)
                    throw error
                } catch (_: Exception) {
                    failSubmission(generation, OnboardingCompletionError.SETTINGS_WRITE)
                }
            }
    }

    /**
     * The preferences and the schedule snapshot are captured before launch, so the coroutine
     * writes exactly what was shown when the submission began.
     */
    private fun startCompletion(
        local: OnboardingLocalState,
        warningConfirmation: SchedulingWarningConfirmation?,
    ) {
        val preferences = local.preferences ?: return
        if (!beginSubmission(OnboardingSubmission.COMPLETE, local)) return
        val generation = submissionGeneration
        val scheduleSnapshot = local.workScheduleSnapshot
        submissionJob =
            coroutineScope.launch {
                // The work schedule is committed before onboarding is marked complete.
                if (scheduleSnapshot != null) {
                    // commitSchedule returns false after it has itself published either a failure
                    // or conflicts, so in that case settings are not written.
                    val committed =
                        try {
                            commitSchedule(
                                expectedGeneration = generation,
                                schedule = scheduleSnapshot,
                                confirmation = warningConfirmation,
                            )
                        } catch (error: CancellationException) {
                            cancelSubmission(generation)
                            throw error
                        } catch (_: Exception) {
                            failSubmission(generation, OnboardingCompletionError.SCHEDULE_WRITE)
                            false
                        }
                    if (!committed) return@launch
                }
                try {
                    deviceSettingsRepository.completeOnboarding(
                        clientPackagesEnabled = preferences.areClientPackagesEnabled,
                        expensesEnabled = preferences.areExpensesEnabled,
                    )
                    // Completion counts as done only once the settings flow reports
                    // hasCompletedOnboarding with the same two preference values. From then on
                    // buildUiState returns Loading.
                    awaitCanonicalCompletion(expected = preferences)
                    finishSuccessfully(generation)
                } catch (error: CancellationException) {
                    cancelSubmission(generation)
                    throw error
                } catch (_: Exception) {
                    failSubmission(generation, OnboardingCompletionError.SETTINGS_WRITE)
                }
            }
    }

    /**
     * Maps a commit result to whether completion may proceed. Only Completed returns true; Failed
     * and RequiresConfirmation publish their own state and return false.
     */
    private suspend fun commitSchedule(
        expectedGeneration: Long,
        schedule: WorkScheduleEditorSavedSnapshot,
        confirmation: SchedulingWarningConfirmation?,
    ): Boolean =
        when (val result = scheduleCommitter.commitIfUnconfigured(schedule, confirmation)) {
            is OnboardingScheduleCommitResult.Completed -> {
                clearPendingCompletion()
                true
            }
            OnboardingScheduleCommitResult.Failed -> {
                failSubmission(expectedGeneration, OnboardingCompletionError.SCHEDULE_WRITE)
                false
            }
            is OnboardingScheduleCommitResult.RequiresConfirmation -> {
                // Resolving suspends, so the generation is checked afterwards. If a cancel or a
                // newer submission happened meanwhile, the result is discarded.
                val details = resolveWarningDetails(result.warnings)
                if (expectedGeneration != submissionGeneration) return false
                pendingConfirmation = result.confirmation
                pendingWarningDetails = details
                val formatted =
                    SchedulingWarningFormatter.format(
                        details = details,
                        presentation = SchedulingWarningPresentation.WORK_SCHEDULE,
                        zoneId = schedule.draft.zoneId,
                        locale = locale,
                        timeOfDay = timeOfDay,
                    )
                // After a conflict, retry does nothing. The way forward is
                // confirmScheduleConflicts with the stored token, or an edit that clears it.
                retrySubmission = null
                val local = localState.value
                // Ends the submission here rather than through failSubmission, so conflicts are
                // shown instead of an error.
                publish(
                    local.copy(
                        isSubmitting = false,
                        submissionKind = null,
                        completionError = null,
                        conflictDescriptions =
                            formatted.ifEmpty {
                                listOf(GENERIC_SCHEDULE_CONFLICT_DESCRIPTION)
                            },
                    ),
                )
                false
            }
        }

    /**
     * Falls back to wrapping each fingerprint on its own when the source returns an empty list or
     * throws. Cancellation is rethrown so it is not swallowed.
     */
    private suspend fun resolveWarningDetails(
        warnings: List<SchedulingWarningFingerprint>,
    ): List<SchedulingWarningDetails> =
        try {
            warningDetailsSource.resolve(warnings).takeIf { it.isNotEmpty() }
                ?: warnings.map(::SchedulingWarningDetails)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            warnings.map(::SchedulingWarningDetails)
        }

    /**
     * Suspends until the settings flow settles. Loading and Refreshing keep waiting, a Failed
     * state throws CanonicalSettingsReadException out of first, and Ready is checked against the
     * expected preferences.
     */
    private suspend fun awaitCanonicalCompletion(expected: OnboardingPreferencesDraft) {
        deviceSettingsPresenter.deviceSettingsState.first { state ->
            when (state) {
                DeviceSettingsState.Loading,
                is DeviceSettingsState.Refreshing,
                -> false
                is DeviceSettingsState.Failed -> throw CanonicalSettingsReadException()
                is DeviceSettingsState.Ready ->
                    state.settings.hasCompletedOnboarding &&
                        state.settings.areClientPackagesEnabled == expected.areClientPackagesEnabled &&
                        state.settings.areExpensesEnabled == expected.areExpensesEnabled
            }
        }
    }

    /**
     * The skip variant only needs the completion flag, because skipping does not set preferences.
     */
    private suspend fun awaitCanonicalOnboardingCompletion() {
        deviceSettingsPresenter.deviceSettingsState.first { state ->
            when (state) {
                DeviceSettingsState.Loading,
                is DeviceSettingsState.Refreshing,
                -> false
                is DeviceSettingsState.Failed -> throw CanonicalSettingsReadException()
                is DeviceSettingsState.Ready -> state.settings.hasCompletedOnboarding
            }
        }
    }

    /**
     * Refuses when the local flag or a still-active job shows a submission in progress. It then
     * bumps the generation, records what retry should re-run, closes any child destination or
     * editor, and marks the state as submitting.
     */
    private fun beginSubmission(
        submission: OnboardingSubmission,
        local: OnboardingLocalState,
    ): Boolean {
        if (local.isSubmitting || submissionJob?.isActive == true) return false
        clearPendingCompletion()
        submissionGeneration = Math.incrementExact(submissionGeneration)
        retrySubmission = submission
        publish(
            local.copy(
                destination = OnboardingDestination.STEP,
                workScheduleEditorSnapshot = null,
                isSubmitting = true,
                submissionKind = submission.toUiKind(),
                completionError = null,
                conflictDescriptions = emptyList(),
            ),
        )
        return true
    }

    /**
     * Leaves isSubmitting set. Once settings show completion, buildUiState returns Loading anyway.
     * Clearing savedState keeps a finished onboarding from being restored.
     */
    private fun finishSuccessfully(expectedGeneration: Long) {
        if (expectedGeneration != submissionGeneration) return
        retrySubmission = null
        clearPendingCompletion()
        savedState.clear()
    }

    /**
     * Keeps retrySubmission, so retry() can re-run the same submission after the error is shown.
     */
    private fun failSubmission(
        expectedGeneration: Long,
        error: OnboardingCompletionError,
    ) {
        if (expectedGeneration != submissionGeneration) return
        clearPendingCompletion()
        val local = localState.value
        publish(
            local.copy(
                isSubmitting = false,
                submissionKind = null,
                completionError = error,
                conflictDescriptions = emptyList(),
            ),
        )
    }

    /**
     * Unlike failSubmission, this also forgets the retry target and shows no error.
     */
    private fun cancelSubmission(expectedGeneration: Long) {
        if (expectedGeneration != submissionGeneration) return
        retrySubmission = null
        clearPendingCompletion()
        val local = localState.value
        publish(
            local.copy(
                isSubmitting = false,
                submissionKind = null,
                completionError = null,
                conflictDescriptions = emptyList(),
            ),
        )
    }

    /**
     * Requires Ready settings without completed onboarding (seeding preferences if needed), the
     * plain step view, and no submission, error or conflicts. It also requires the given step when
     * one is passed.
     */
    private fun editableStepSession(requiredStep: OnboardingStep? = null): OnboardingLocalState? {
        val local = initializedFreshSession() ?: return null
        if (
            local.destination != OnboardingDestination.STEP ||
            local.isSubmitting ||
            local.completionError != null ||
            local.conflictDescriptions.isNotEmpty() ||
            (requiredStep != null && local.step != requiredStep)
        ) {
            return null
        }
        return local
    }

    private fun navigableStepSession(): OnboardingLocalState? {
        val local = localState.value
        return local.takeIf {
            it.preferences != null &&
                it.destination == OnboardingDestination.STEP &&
                !it.isSubmitting &&
                it.completionError == null &&
                it.conflictDescriptions.isEmpty()
        }
    }

    /**
     * The editor is editable only while it is open, both snapshots exist and nothing is being
     * submitted; device settings are not consulted.
     */
    private fun editableEditorSession(): OnboardingLocalState? {
        val local = localState.value
        return local.takeIf {
            it.destination == OnboardingDestination.WORK_SCHEDULE_EDITOR &&
                it.workScheduleSnapshot != null &&
                it.workScheduleEditorSnapshot != null &&
                !it.isSubmitting
        }
    }

    /**
     * Returns null unless settings are Ready and onboarding is not completed, so Loading,
     * Refreshing and Failed states block the action. On first use it copies the stored preferences
     * into local state and publishes them, which also starts persistence.
     */
    private fun initializedFreshSession(): OnboardingLocalState? {
        val settings = deviceSettingsPresenter.deviceSettingsState.value as? DeviceSettingsState.Ready ?: return null
        if (settings.settings.hasCompletedOnboarding) return null
        val current = localState.value
        if (current.preferences != null) return current
        return current
            .copy(preferences = settings.settings.toPreferencesDraft())
            .also(::publish)
    }

    /**
     * A missing weekday or interval returns the draft unchanged, which updateEditorDraft skips.
     * Otherwise the transformed start and end are applied through the draft.
     */
    private fun updateEditorInterval(
        weekday: ScheduleWeekday,
        intervalId: UUID,
        transform: (ScheduleIntervalDraft) -> ScheduleIntervalDraft,
    ) {
        updateEditorDraft { draft ->
            val interval =
                draft.days
                    .firstOrNull { day -> day.weekday == weekday }
                    ?.intervals
                    ?.firstOrNull { it.id == intervalId }
                    ?: return@updateEditorDraft draft
            val updated = transform(interval)
            draft.withUpdatedInterval(weekday, intervalId, updated.startMinute, updated.endMinute)
        }
    }

    /**
     * The equality check skips publishing when the transform rejected or did not change anything.
     */
    private fun updateEditorDraft(transform: (WorkScheduleEditorDraft) -> WorkScheduleEditorDraft) {
        val local = editableEditorSession() ?: return
        val editor = local.workScheduleEditorSnapshot ?: return
        val updated = transform(editor.draft)
        if (updated == editor.draft) return
        publish(local.copy(workScheduleEditorSnapshot = editor.copy(draft = updated)))
    }

    private fun closeChildDestination(destination: OnboardingDestination) {
        val local = localState.value
        if (local.destination != destination || local.isSubmitting) return
        publish(local.copy(destination = OnboardingDestination.STEP))
    }

    private fun clearPendingCompletion() {
        pendingConfirmation = null
        pendingWarningDetails = null
    }

    /**
     * Every local change goes through here so savedState mirrors it; nothing is saved while
     * preferences are still null.
     */
    private fun publish(value: OnboardingLocalState) {
        localState.value = value
        value.toSavedSnapshotOrNull()?.let(savedState::save)
    }

    /**
     * Refreshing and Failed fall back to their previous settings. For example, Failed with no
     * previous settings gives LoadFailed, while Failed with previous settings gives Ready with
     * isReadFresh false and hasReadFailure true.
     */
    private fun buildUiState(
        deviceSettingsState: DeviceSettingsState,
        local: OnboardingLocalState,
    ): OnboardingUiState {
        if (deviceSettingsState == DeviceSettingsState.Loading) return OnboardingUiState.Loading
        val currentSettings =
            when (deviceSettingsState) {
                DeviceSettingsState.Loading -> null
                is DeviceSettingsState.Ready -> deviceSettingsState.settings
                is DeviceSettingsState.Refreshing -> deviceSettingsState.previous
                is DeviceSettingsState.Failed -> deviceSettingsState.previous
            }
        if (currentSettings == null) {
            return OnboardingUiState.LoadFailed
        }
        if (currentSettings.hasCompletedOnboarding) {
            // Onboarding is already completed; keep showing the loading state.
            return OnboardingUiState.Loading
        }
        // Before preferences are seeded, the UI shows the stored settings values.
        val preferences = local.preferences ?: currentSettings.toPreferencesDraft()
        val workScheduleState =
            local.workScheduleEditorSnapshot?.let { editor ->
                val minimumDate = ScheduleDate.fromInstantOrNull(clock.instant(), editor.draft.zoneId)
                if (minimumDate == null) {
                    WorkScheduleEditorUiState.Error()
                } else {
                    WorkScheduleEditorUiState.Ready(
                        draft = editor.draft,
                        allowsEffectiveDateEditing = true,
                        earliestEffectiveDate = minimumDate,
                    )
                }
            }
        return OnboardingUiState.Ready(
            step = local.step,
            destination = local.destination,
            areClientPackagesEnabled = preferences.areClientPackagesEnabled,
            areExpensesEnabled = preferences.areExpensesEnabled,
            workScheduleDraft = local.workScheduleSnapshot?.draft,
            workScheduleEditorState = workScheduleState,
            importedClientCount = local.importedClientCount,
            isReadFresh = deviceSettingsState is DeviceSettingsState.Ready,
            hasReadFailure = deviceSettingsState is DeviceSettingsState.Failed,
            isSubmitting = local.isSubmitting,
            submissionKind = local.submissionKind,
            completionError = local.completionError,
            conflictDescriptions = local.conflictDescriptions,
        )
    }

    private companion object {
        const val CONFIGURATION_CHANGE_GRACE_MILLIS = 5_000L
        /**
         * 1440 minutes; an interval end equal to this is the end of the day.
         */
        const val MINUTES_PER_DAY = 24 * 60
        const val LAST_EDITABLE_MINUTE = MINUTES_PER_DAY - 1
        /**
         * Shown when formatting the resolved warnings yields no lines.
         */
        const val GENERIC_SCHEDULE_CONFLICT_DESCRIPTION =
            "Есть записи вне нового графика"
    }
}
