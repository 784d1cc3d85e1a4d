/*
 * Runs a calendar-block editor screen. It loads or creates a draft for a create or edit request,
 * publishes the UI state through a StateFlow, and runs save and delete mutations in the given
 * coroutine scope. Each activation starts a session numbered by sessionId, and every coroutine
 * result is compared with that number and dropped once the session has been replaced or cleared.
 * The session snapshot holds the request, block id, expected update time, draft and the
 * submitting/deleting flags, and it is written to savedState whenever a Ready state is published.
 * A restored snapshot can therefore show a save or delete that committed before the screen was
 * rebuilt.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.common.id.UuidGenerator
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.presentation.time.TimeOfDayFormat
import app.velvitix.feature.scheduling.data.CalendarBlockMutationRejection
import app.velvitix.feature.scheduling.data.CalendarBlockMutations
import app.velvitix.feature.scheduling.data.SchedulingQueries
import app.velvitix.feature.scheduling.data.SchedulingWarningDetails
import app.velvitix.feature.scheduling.data.SchedulingWarningDetailsSource
import app.velvitix.feature.scheduling.domain.CreateCalendarBlockCommand
import app.velvitix.feature.scheduling.domain.CreateCalendarBlockCommit
import app.velvitix.feature.scheduling.domain.DeleteCalendarBlockCommand
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import app.velvitix.feature.scheduling.domain.UpdateCalendarBlockCommand
import app.velvitix.feature.scheduling.domain.UpdateCalendarBlockCommit
import java.time.Clock
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Takes the mode from the request kind. The saved and deleted flags default to false, so a plain
 * restore reopens the editor for input.
 */
private fun CalendarBlockEditorSavedSnapshot.toReady(
    displayZoneId: ZoneId,
    isSaved: Boolean = false,
    isDeleted: Boolean = false
): CalendarBlockEditorUiState.Ready {
    return CalendarBlockEditorUiState.Ready(
        mode = when (request) {
            is CalendarBlockEditorRequest.Create -> CalendarBlockEditorMode.CREATE
            is CalendarBlockEditorRequest.Edit -> CalendarBlockEditorMode.EDIT
        },
        draft = draft,
        displayZoneId = displayZoneId,
        isSaved = isSaved,
        isDeleted = isDeleted
    )
}

/**
 * True only when the stored block is not deleted and each field equals the draft. The title goes
 * through DomainText.required, the note through DomainText.optional, and the zone is compared by
 * its id string. showEditor uses this to decide whether an interrupted save already reached
 * storage.
 */
private fun CalendarBlock.matches(draft: CalendarBlockEditorDraft): Boolean {
    return !isDeleted &&
        title == DomainText.required(draft.title) &&
        note == DomainText.optional(draft.note) &&
        startsAt == draft.startsAt &&
        endsAt == draft.endsAt &&
        isAllDay == draft.isAllDay &&
        timeZoneIdentifier == draft.zoneId.id
}

/**
 * Moves the instant to another date while keeping its local time of day in zoneId. For example,
 * 09:30 on 3 March moved to 10 March gives 09:30 on 10 March in that zone. Returns null when
 * LocalDate.of rejects the fields (such as 30 February) or the conversion overflows.
 */
private fun Instant.withDateOrNull(value: ScheduleDate, zoneId: ZoneId): Instant? {
    return try {
        LocalDate.of(value.year, value.month, value.day)
            .atTime(atZone(zoneId).toLocalTime())
            .atZone(zoneId)
            .toInstant()
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        null
    }
}

/**
 * Keeps the instant's local date in zoneId and replaces the time, dropping seconds and
 * nanoseconds, so a chosen 14:05:42 is stored as 14:05:00. Returns null on the same conversion
 * failures as withDateOrNull.
 */
private fun Instant.withTimeOrNull(value: LocalTime, zoneId: ZoneId): Instant? {
    return try {
        atZone(zoneId).toLocalDate()
            .atTime(value.withSecond(0).withNano(0))
            .atZone(zoneId)
            .toInstant()
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        null
    }
}

/**
 * locale and timeOfDay are only the starting presentation values; updatePresentationContext
 * replaces them later. All other session fields are plain vars with no synchronization and are
 * read inside coroutines launched on coroutineScope.
 */
internal class CalendarBlockEditorStateHolder(
    private val schedulingQueries: SchedulingQueries,
    private val mutations: CalendarBlockMutations,
    private val warningDetailsSource: SchedulingWarningDetailsSource,
    private val uuidGenerator: UuidGenerator,
    private val clock: Clock,
    private val zoneIdProvider: ZoneIdProvider,
    locale: Locale,
    timeOfDay: TimeOfDayFormat,
    private val coroutineScope: CoroutineScope,
    private val savedState: CalendarBlockEditorSavedState = EmptyCalendarBlockEditorSavedState
) {
    /**
     * Starts as Loading, and Loading is published again every time a session begins or is cleared.
     */
    private val mutableState =
        MutableStateFlow<CalendarBlockEditorUiState>(CalendarBlockEditorUiState.Loading)
    val state: StateFlow<CalendarBlockEditorUiState> = mutableState.asStateFlow()

    /**
     * Volatile so that the formatting in handleRejection, which runs inside a coroutine, reads the
     * latest value written by updatePresentationContext.
     */
    @Volatile
    private var locale = locale

    @Volatile
    private var timeOfDay = timeOfDay
    /**
     * Advanced with incrementExact by both beginSession and clearSession, so it throws at
     * Long.MAX_VALUE instead of wrapping back to an old session number.
     */
    private var sessionId = 0L
    /**
     * The current session's request, or null after clearSession; retryLoad relaunches it.
     */
    private var request: CalendarBlockEditorRequest? = null
    /**
     * Null while loading, and publishReady and updateDraft persist nothing until showEditor sets
     * it.
     */
    private var sessionSnapshot: CalendarBlockEditorSavedSnapshot? = null
    /**
     * Set only by a warning rejection. Draft edits, dismissal, success and save failure clear it,
     * so confirmConflicts can only resend for the draft the warnings were raised on.
     */
    private var pendingConfirmation: SchedulingWarningConfirmation? = null
    private var loadJob: Job? = null
    private var mutationJob: Job? = null

    /**
     * Only displayZoneId of a Ready state is refreshed here, and only when the zone from
     * zoneIdProvider has changed. The new locale and timeOfDay take effect the next time conflict
     * text is formatted; descriptions already on screen keep their old wording.
     */
    fun updatePresentationContext(locale: Locale, timeOfDay: TimeOfDayFormat) {
        this.locale = locale
        this.timeOfDay = timeOfDay
        val zoneId = zoneIdProvider.currentZoneId()
        mutableState.update { current ->
            if (current is CalendarBlockEditorUiState.Ready && current.displayZoneId != zoneId) {
                current.copy(displayZoneId = zoneId)
            } else {
                current
            }
        }
    }

    fun activateCreate(initialDate: ScheduleDate) {
        activate(CalendarBlockEditorRequest.Create(initialDate))
    }

    fun activateEdit(calendarBlockId: UUID) {
        activate(CalendarBlockEditorRequest.Edit(calendarBlockId))
    }

    /**
     * Forces a new session for the same request, skipping the duplicate check in activate. It does
     * nothing after clearSession, because request is null then.
     */
    fun retryLoad() {
        request?.let { activate(it, force = true) }
    }

    /**
     * Returns false and keeps everything while a mutation runs or a finished save or delete has
     * not been consumed. Otherwise it ends the session and clears the saved state.
     */
    fun deactivate(): Boolean {
        val current = mutableState.value
        if (
            current is CalendarBlockEditorUiState.Ready &&
            (current.isSaving || current.isSaved || current.isDeleted)
        ) {
            return false
        }
        clearSession()
        return true
    }

    fun updateTitle(value: String) = updateDraft { it.copy(title = value) }

    fun updateNote(value: String) = updateDraft { it.copy(note = value) }

    /**
     * If withAllDay returns null the draft stays unchanged.
     */
    fun updateAllDay(enabled: Boolean) = updateDraft { draft ->
        draft.withAllDay(enabled, zoneIdProvider.currentZoneId(), clock) ?: draft
    }

    /**
     * All-day drafts use the draft's own date helpers, where the END date is inclusive. Timed
     * drafts keep each instant's time of day in the zone zoneIdProvider gives now, not in
     * draft.zoneId, and keep the old instant when conversion fails.
     */
    fun updateDate(field: CalendarBlockEditorTemporalField, value: ScheduleDate) = updateDraft { draft ->
        if (draft.isAllDay) {
            when (field) {
                CalendarBlockEditorTemporalField.START ->
                    draft.withAllDayStartDate(value)
                CalendarBlockEditorTemporalField.END ->
                    draft.withAllDayInclusiveEndDate(value)
            } ?: draft
        } else {
            val zoneId = zoneIdProvider.currentZoneId()
            when (field) {
                CalendarBlockEditorTemporalField.START ->
                    draft.copy(startsAt = draft.startsAt.withDateOrNull(value, zoneId) ?: draft.startsAt)
                CalendarBlockEditorTemporalField.END ->
                    draft.copy(endsAt = draft.endsAt.withDateOrNull(value, zoneId) ?: draft.endsAt)
            }
        }
    }

    /**
     * Times are ignored for all-day drafts; timed drafts keep the old instant when conversion
     * fails.
     */
    fun updateTime(field: CalendarBlockEditorTemporalField, value: LocalTime) = updateDraft { draft ->
        if (draft.isAllDay) {
            draft
        } else {
            val zoneId = zoneIdProvider.currentZoneId()
            when (field) {
                CalendarBlockEditorTemporalField.START ->
                    draft.copy(startsAt = draft.startsAt.withTimeOrNull(value, zoneId) ?: draft.startsAt)
                CalendarBlockEditorTemporalField.END ->
                    draft.copy(endsAt = draft.endsAt.withTimeOrNull(value, zoneId) ?: draft.endsAt)
            }
        }
    }

    fun save() = saveWithConfirmation(confirmation = null)

    /**
     * Does nothing unless a warning rejection left a confirmation in place.
     */
    fun confirmConflicts() {
        val confirmation = pendingConfirmation ?: return
        saveWithConfirmation(confirmation)
    }

    /**
     * Emptying the descriptions re-enables input, since inputEnabled requires an empty conflict
     * list.
     */
    fun dismissConflicts() {
        pendingConfirmation = null
        updateReady { it.copy(conflictDescriptions = emptyList()) }
    }

    /**
     * Shows the confirmation only in EDIT mode while input is enabled.
     */
    fun requestDelete() = updateReady { current ->
        if (current.mode == CalendarBlockEditorMode.EDIT && current.inputEnabled) {
            current.copy(isDeleteConfirmationVisible = true)
        } else {
            current
        }
    }

    fun dismissDelete() = updateReady { it.copy(isDeleteConfirmationVisible = false) }

    /**
     * Requires a Ready state, a snapshot and an expectedUpdatedAt, which only edit snapshots
     * carry. The snapshot is marked wasDeleting and saved before the call, so a restore can detect
     * a delete that committed. isSaving also marks a running delete. Failed and Rejected show the
     * same message, and the snapshot stays flagged as deleting.
     */
    fun confirmDelete() {
        val current = mutableState.value as? CalendarBlockEditorUiState.Ready ?: return
        val snapshot = sessionSnapshot ?: return
        val expectedUpdatedAt = snapshot.expectedUpdatedAt ?: return
        if (current.mode != CalendarBlockEditorMode.EDIT || current.isSaving) return
        val deleting = snapshot.copy(wasSubmitting = false, wasDeleting = true)
        sessionSnapshot = deleting
        savedState.save(deleting)
        // Captured so that a result arriving after this session ends is ignored by updateReady and
        // showDeleteFailure.
        val session = sessionId
        publishReady(
            current.copy(
                operationErrorMessage = null,
                isSaving = true,
                isDeleteConfirmationVisible = false
            )
        )
        mutationJob = coroutineScope.launch {
            val result = mutations.delete(
                DeleteCalendarBlockCommand(deleting.calendarBlockId, expectedUpdatedAt)
            )
            when (result) {
                is VelvitixTransactionResult.Committed ->
                    updateReady(session) { it.copy(isSaving = false, isDeleted = true) }
                is VelvitixTransactionResult.Failed,
                is VelvitixTransactionResult.Rejected -> showDeleteFailure(session)
            }
        }
    }

    /**
     * Acknowledges a finished save or delete. Only then does it end the session, clear the saved
     * state and return true.
     */
    fun consumeCompletion(): Boolean {
        val current = mutableState.value as? CalendarBlockEditorUiState.Ready ?: return false
        if (!current.isSaved && !current.isDeleted) return false
        clearSession()
        return true
    }

    /**
     * Activating the same request again once a snapshot exists changes nothing and keeps the
     * draft; force skips this check. The coroutine restores a snapshot and then reads the stored
     * block. Edit reads the requested id; Create reads only when a restored snapshot supplies an
     * id, to learn whether that id was already written. A failed read shows Error, while a missing
     * block continues as null.
     */
    private fun activate(value: CalendarBlockEditorRequest, force: Boolean = false) {
        if (!force && request == value && sessionSnapshot != null) return
        beginSession(value)
        val session = sessionId
        loadJob = coroutineScope.launch {
            val restored = savedState.restore(value)
            val identifier = when (value) {
                is CalendarBlockEditorRequest.Create -> restored?.calendarBlockId
                is CalendarBlockEditorRequest.Edit -> value.calendarBlockId
            }
            val persisted = identifier?.let { readCalendarBlockOrFailure(it) }
            // Ignore results that arrive after the session has been replaced or cleared.
            if (session != sessionId || request != value) return@launch
            if (persisted is CalendarBlockRead.Failure) {
                mutableState.value = CalendarBlockEditorUiState.Error
                return@launch
            }
            showEditor(value, restored, (persisted as? CalendarBlockRead.Value)?.value)
        }
    }

    /**
     * A restored snapshot is used only when its request equals the requested one. Checks run in
     * order: committed delete, committed save, id already taken, plain restore. Otherwise a fresh
     * snapshot is built with both flags false.
     */
    private fun showEditor(
        requested: CalendarBlockEditorRequest,
        restored: CalendarBlockEditorSavedSnapshot?,
        persisted: CalendarBlock?
    ) {
        if (restored?.request == requested) {
            if (restored.wasDeleting && persisted?.isDeleted == true) {
                sessionSnapshot = restored
                publishReady(restored.toReady(zoneIdProvider.currentZoneId(), isDeleted = true))
                return
            }
            // A stored block that differs from the draft falls through, so the draft is reopened
            // rather than marked saved.
            if (restored.wasSubmitting && persisted?.matches(restored.draft) == true) {
                sessionSnapshot = restored
                publishReady(restored.toReady(zoneIdProvider.currentZoneId(), isSaved = true))
                return
            }
            // The restored id is already taken by a stored block, so a new create needs a fresh id.
            if (requested is CalendarBlockEditorRequest.Create && persisted != null) {
                val regenerated = restored.copy(
                    calendarBlockId = uuidGenerator.generate(),
                    wasSubmitting = false,
                    wasDeleting = false
                )
                sessionSnapshot = regenerated
                publishReady(regenerated.toReady(zoneIdProvider.currentZoneId()))
                return
            }
            sessionSnapshot = restored
            publishReady(restored.toReady(zoneIdProvider.currentZoneId()))
            return
        }
        // A new create gets a draft for initialDate, a generated id and no expectedUpdatedAt. If
        // no draft can be built, Error is shown.
        val snapshot = when (requested) {
            is CalendarBlockEditorRequest.Create -> {
                val draft = CalendarBlockEditorDraft.create(
                    requested.initialDate,
                    zoneIdProvider.currentZoneId(),
                    clock
                )
                if (draft == null) {
                    mutableState.value = CalendarBlockEditorUiState.Error
                    return
                }
                CalendarBlockEditorSavedSnapshot(
                    request = requested,
                    calendarBlockId = uuidGenerator.generate(),
                    expectedUpdatedAt = null,
                    draft = draft,
                    wasSubmitting = false,
                    wasDeleting = false
                )
            }
            is CalendarBlockEditorRequest.Edit -> {
                // A missing or deleted block clears the saved state before Error is shown.
                // Otherwise its updatedAt becomes expectedUpdatedAt for later update and delete
                // commands.
                val calendarBlock = persisted
                if (calendarBlock == null || calendarBlock.isDeleted) {
                    savedState.clear()
                    mutableState.value = CalendarBlockEditorUiState.Error
                    return
                }
                val draft = CalendarBlockEditorDraft.from(calendarBlock)
                if (draft == null) {
                    mutableState.value = CalendarBlockEditorUiState.Error
                    return
                }
                CalendarBlockEditorSavedSnapshot(
                    request = requested,
                    calendarBlockId = calendarBlock.id,
                    expectedUpdatedAt = calendarBlock.updatedAt,
                    draft = draft,
                    wasSubmitting = false,
                    wasDeleting = false
                )
            }
        }
        sessionSnapshot = snapshot
        publishReady(snapshot.toReady(zoneIdProvider.currentZoneId()))
    }

    /**
     * A plain save needs canSave. With a confirmation, canSave is false because the shown
     * conflicts disable input, so canConfirm repeats canSave's checks minus the empty-conflicts
     * rule while requiring conflicts to be shown. The snapshot is marked wasSubmitting and saved
     * before the call so a restore can detect a commit. The branch and the draft sent both come
     * from the state captured at call time.
     */
    private fun saveWithConfirmation(confirmation: SchedulingWarningConfirmation?) {
        val current = mutableState.value as? CalendarBlockEditorUiState.Ready ?: return
        val snapshot = sessionSnapshot ?: return
        val canConfirm = confirmation != null && current.conflictDescriptions.isNotEmpty() && current.draft.isValid &&
            !current.isSaving && !current.isSaved && !current.isDeleted && !current.isDeleteConfirmationVisible
        if (!current.canSave && !canConfirm) return
        val submitting = snapshot.copy(wasSubmitting = true, wasDeleting = false)
        sessionSnapshot = submitting
        savedState.save(submitting)
        val session = sessionId
        publishReady(
            current.copy(
                operationErrorMessage = null,
                conflictDescriptions = emptyList(),
                isSaving = true,
                isDeleteConfirmationVisible = false
            )
        )
        mutationJob = coroutineScope.launch {
            when (current.mode) {
                CalendarBlockEditorMode.CREATE -> {
                    val result = mutations.create(
                        CreateCalendarBlockCommand(
                            submitting.calendarBlockId,
                            current.draft.calendarBlockInput
                        ),
                        confirmation
                    )
                    handleCreateResult(session, result)
                }
                CalendarBlockEditorMode.EDIT -> {
                    // checkNotNull throws if an edit snapshot lacks expectedUpdatedAt.
                    val expectedUpdatedAt = checkNotNull(submitting.expectedUpdatedAt)
                    val result = mutations.update(
                        UpdateCalendarBlockCommand(
                            submitting.calendarBlockId,
                            expectedUpdatedAt,
                            current.draft.calendarBlockInput
                        ),
                        confirmation
                    )
                    handleUpdateResult(session, result)
                }
            }
        }
    }

    /**
     * Committed shows saved, Rejected goes to handleRejection, and Failed shows the save failure.
     */
    private suspend fun handleCreateResult(
        session: Long,
        result: VelvitixTransactionResult<CreateCalendarBlockCommit, CalendarBlockMutationRejection>
    ) {
        when (result) {
            is VelvitixTransactionResult.Committed -> showSaved(session)
            is VelvitixTransactionResult.Rejected -> handleRejection(session, result.reason)
            is VelvitixTransactionResult.Failed -> showSaveFailure(session)
        }
    }

    /**
     * Maps results exactly as handleCreateResult does.
     */
    private suspend fun handleUpdateResult(
        session: Long,
        result: VelvitixTransactionResult<UpdateCalendarBlockCommit, CalendarBlockMutationRejection>
    ) {
        when (result) {
            is VelvitixTransactionResult.Committed -> showSaved(session)
            is VelvitixTransactionResult.Rejected -> handleRejection(session, result.reason)
            is VelvitixTransactionResult.Failed -> showSaveFailure(session)
        }
    }

    /**
     * Only WarningConfirmationRequired leads to the conflict prompt; every other rejection shows
     * the save failure. If resolving details throws anything other than cancellation, the list is
     * empty. Cancellation is rethrown so that cancelling mutationJob still stops the coroutine.
     * The session is checked after this suspension so a stale rejection cannot install its
     * confirmation.
     */
    private suspend fun handleRejection(session: Long, rejection: CalendarBlockMutationRejection) {
        if (rejection !is CalendarBlockMutationRejection.WarningConfirmationRequired) {
            showSaveFailure(session)
            return
        }
        val details = try {
            warningDetailsSource.resolve(rejection.warning.currentWarnings)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            emptyList()
        }
        if (session != sessionId) return
        pendingConfirmation = rejection.warning.confirmation
        // Bare fingerprints are shown when the details could not be resolved.
        val fallback = rejection.warning.currentWarnings.map(::SchedulingWarningDetails)
        // isSaving ends, but the non-empty descriptions keep input disabled until the user
        // confirms or dismisses.
        updateReady(session) {
            it.copy(
                conflictDescriptions = SchedulingWarningFormatter.format(
                    details = details.ifEmpty { fallback },
                    presentation = SchedulingWarningPresentation.CALENDAR_BLOCK,
                    zoneId = zoneIdProvider.currentZoneId(),
                    locale = locale,
                    timeOfDay = timeOfDay
                ),
                isSaving = false
            )
        }
    }

    /**
     * isSaved disables input and makes deactivate refuse until consumeCompletion is called.
     */
    private fun showSaved(session: Long) {
        pendingConfirmation = null
        updateReady(session) {
            it.copy(
                conflictDescriptions = emptyList(),
                isSaving = false,
                isSaved = true
            )
        }
    }

    /**
     * The snapshot keeps wasSubmitting; a later restore marks it saved only if the stored block
     * matches the draft.
     */
    private fun showSaveFailure(session: Long) {
        pendingConfirmation = null
        updateReady(session) {
            it.copy(
                operationErrorMessage = "Не удалось сохранить событие",
                conflictDescriptions = emptyList(),
                isSaving = false
            )
        }
    }

    /**
     * Unlike a save failure, any pending confirmation and conflict text are left as they are.
     */
    private fun showDeleteFailure(session: Long) {
        updateReady(session) {
            it.copy(
                operationErrorMessage = "Не удалось удалить событие",
                isSaving = false
            )
        }
    }

    /**
     * Ignored unless a Ready state accepts input. Every edit resets both flags, so a restore never
     * treats the new draft as already submitted. It also drops the pending confirmation, the error
     * and any conflicts, and publishReady then persists the new snapshot.
     */
    private fun updateDraft(transform: (CalendarBlockEditorDraft) -> CalendarBlockEditorDraft) {
        val current = mutableState.value as? CalendarBlockEditorUiState.Ready ?: return
        if (!current.inputEnabled) return
        val draft = transform(current.draft)
        val snapshot = sessionSnapshot ?: return
        sessionSnapshot = snapshot.copy(draft = draft, wasSubmitting = false, wasDeleting = false)
        pendingConfirmation = null
        publishReady(
            current.copy(
                draft = draft,
                operationErrorMessage = null,
                conflictDescriptions = emptyList()
            )
        )
    }

    /**
     * The default session is the current one, so only coroutine callers need to pass the number
     * they captured. Nothing happens unless the state is Ready.
     */
    private fun updateReady(
        session: Long = sessionId,
        transform: (CalendarBlockEditorUiState.Ready) -> CalendarBlockEditorUiState.Ready
    ) {
        if (session != sessionId) return
        val current = mutableState.value as? CalendarBlockEditorUiState.Ready ?: return
        publishReady(transform(current))
    }

    /**
     * Every Ready change rewrites the saved state with the current snapshot, if there is one.
     */
    private fun publishReady(value: CalendarBlockEditorUiState.Ready) {
        mutableState.value = value
        sessionSnapshot?.let(savedState::save)
    }

    /**
     * Takes only the first emission of the observation. A successful mapping may hold null for an
     * absent block, which is kept as Value(null) and is distinct from Failure. Cancellation is
     * rethrown, and any other exception becomes Failure.
     */
    private suspend fun readCalendarBlockOrFailure(id: UUID): CalendarBlockRead =
        try {
            when (val mapping = schedulingQueries.observeCalendarBlock(id).first()) {
                is EntityMappingResult.Success -> CalendarBlockRead.Value(mapping.value)
                is EntityMappingResult.Failure -> CalendarBlockRead.Failure
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            CalendarBlockRead.Failure
        }

    /**
     * Cancels running work and resets session fields but keeps the saved state, so the next load
     * can restore it.
     */
    private fun beginSession(value: CalendarBlockEditorRequest) {
        loadJob?.cancel()
        mutationJob?.cancel()
        sessionId = Math.incrementExact(sessionId)
        request = value
        sessionSnapshot = null
        pendingConfirmation = null
        mutableState.value = CalendarBlockEditorUiState.Loading
    }

    /**
     * Same reset as beginSession, but it also clears request and the saved state, ending the
     * editor entirely.
     */
    private fun clearSession() {
        loadJob?.cancel()
        mutationJob?.cancel()
        sessionId = Math.incrementExact(sessionId)
        request = null
        sessionSnapshot = null
        pendingConfirmation = null
        savedState.clear()
        mutableState.value = CalendarBlockEditorUiState.Loading
    }

    /**
     * Separates a failed read from a read that found no block.
     */
    private sealed interface CalendarBlockRead {
        data class Value(val value: CalendarBlock?) : CalendarBlockRead
        data object Failure : CalendarBlockRead
    }
}
