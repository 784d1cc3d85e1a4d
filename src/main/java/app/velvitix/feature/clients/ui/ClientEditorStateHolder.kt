/*
 * Runs the client editor as a state machine published through a StateFlow, moving between
 * Inactive, Loading, LoadFailed and Ready. Each activation starts a session: it cancels the old
 * jobs and bumps a counter. Every async load or save captures that counter and drops its result
 * once the counter has moved on, so stale work cannot touch a newer editor. Most Ready updates
 * pass through derive, which recomputes name validity and hasChanges against a normalized
 * baseline. They then pass through publishReady, which also writes a snapshot that later
 * activations can restore. Saving first looks for possible duplicates on a computation dispatcher,
 * then either shows up to three matches for confirmation or runs the create or update mutation.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.model.Client
import app.velvitix.feature.clients.data.ClientMutationRejection
import app.velvitix.feature.clients.data.ClientQueries
import app.velvitix.feature.clients.domain.ClientDuplicateDetector
import app.velvitix.feature.clients.domain.ClientInput
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ClientEditorStateHolder(
    private val clientQueries: ClientQueries,
    private val createClient: suspend (ClientInput) -> VelvitixTransactionResult<Client, ClientMutationRejection>,
    private val updateClient: suspend (UUID, ClientInput) -> VelvitixTransactionResult<Client, ClientMutationRejection>,
    private val coroutineScope: CoroutineScope,
    private val clock: Clock,
    private val zoneIdProvider: ZoneIdProvider,
    private val computationDispatcher: CoroutineDispatcher,
    private val savedState: ClientEditorSavedState = EmptyClientEditorSavedState,
) {
    /**
     * The state starts as Inactive, and apart from that initial value only clearSession sets it
     * back to Inactive.
     */
    private val mutableState = MutableStateFlow<ClientEditorUiState>(ClientEditorUiState.Inactive)

    /**
     * Mode of the current session, or null when the editor is inactive. The activate methods
     * compare against it so they don't restart an editor that is already open.
     */
    private var activeMode: ClientEditorMode? = null
    /**
     * Bumped by both beginSession and clearSession; async work compares its captured copy with
     * this value. incrementExact throws on overflow instead of wrapping around.
     */
    private var sessionId = 0L

    private var loadJob: Job? = null
    private var saveJob: Job? = null

    /**
     * The draft that was actually checked for duplicates. saveDespiteDuplicate saves this draft,
     * not whatever the current draft is, and the value is cleared whenever the warning ends.
     */
    private var pendingSaveDraft: ClientEditorDraft? = null
    /**
     * Normalized draft the session started from: empty for create, the loaded client for edit. A
     * restored snapshot does not replace it, so restored edits still count as changes.
     */
    private var baseline: NormalizedClientEditorDraft? = null
    /**
     * True while the picker shows a birthday that openBirthday filled in rather than one the user
     * chose, so dismissBirthday can remove it again.
     */
    private var birthdayDefaulted = false

    val state: StateFlow<ClientEditorUiState> = mutableState.asStateFlow()

    /**
     * Calling this again while a create editor is already open keeps its state. Otherwise a new
     * session starts, and a saved create snapshot, if any, replaces the empty draft. The baseline
     * always stays the empty draft.
     */
    fun activateCreate() {
        if (activeMode == ClientEditorMode.Create && mutableState.value !is ClientEditorUiState.Inactive) {
            return
        }

        val mode = ClientEditorMode.Create
        val session = beginSession(mode)
        val savedSnapshot = savedState.restore(mode)
        val initialDraft = ClientEditorDraft()
        baseline = initialDraft.normalizedForComparison()

        publishReady(
            state = readyState(
                session = session,
                mode = mode,
                draft = savedSnapshot?.draft ?: initialDraft,
                isSourceVisible = savedSnapshot?.isSourceVisible ?: false,
                today = currentDateContext().today,
            ),
        )
    }

    /**
     * Re-activating the same client is a no-op; Edit is a data class, so the modes compare equal
     * by clientId.
     */
    fun activateEdit(clientId: UUID) {
        val mode = ClientEditorMode.Edit(clientId)
        if (activeMode == mode && mutableState.value !is ClientEditorUiState.Inactive) {
            return
        }

        beginSession(mode)
        loadEdit(mode, savedState.restore(mode))
    }

    /**
     * Works only from LoadFailed. It starts a fresh session for the same mode, so a late result
     * from the failed attempt is ignored.
     */
    fun retryLoad() {
        val failed = mutableState.value as? ClientEditorUiState.LoadFailed ?: return
        beginSession(failed.mode)
        loadEdit(failed.mode, savedState.restore(failed.mode))
    }

    fun updateName(value: String) {
        updateDraft { it.copy(name = value) }
    }

    fun updatePhone(value: String) {
        updateDraft { it.copy(phone = value) }
    }

    fun updateImportantInfo(value: String) {
        updateDraft { it.copy(importantInfo = value) }
    }

    fun updateNote(value: String) {
        updateDraft { it.copy(note = value) }
    }

    fun updateSource(value: String) {
        updateDraft { it.copy(source = value) }
    }

    /**
     * Each reveal bumps sourceFocusRequestId, so the UI sees a new focus request; the first reveal
     * turns 0 into 1. Revealing a field that is already visible changes nothing.
     */
    fun revealSource() {
        updateReady { current ->
            if (!current.inputEnabled || current.isSourceVisible) {
                current
            } else {
                current.copy(
                    isSourceVisible = true,
                    sourceFocusRequestId = Math.incrementExact(current.sourceFocusRequestId),
                )
            }
        }
    }

    /**
     * Empties the text and also hides the field, so the next reveal starts with a blank source.
     */
    fun clearSource() {
        updateReady { current ->
            if (!current.inputEnabled) {
                current
            } else {
                current.copy(
                    draft = current.draft.copy(source = ""),
                    isSourceVisible = false,
                )
            }
        }
    }

    /**
     * Today is read once, so the default birthday and the picker's upper bound use the same date.
     * An empty birthday is filled with today minus 25 years.
     */
    fun openBirthday() {
        val context = currentDateContext()
        updateReady { current ->
            if (!current.inputEnabled) {
                current
            } else {
                // Records that the birthday set below is a default, not a choice made by the user.
                if (current.draft.birthday == null) birthdayDefaulted = true
                current.copy(
                    draft = current.draft.copy(
                        birthday = current.draft.birthday ?: context.today.minusYears(DEFAULT_AGE_YEARS),
                    ),
                    isBirthdayPickerVisible = true,
                    maximumBirthday = context.today,
                )
            }
        }
    }

    /**
     * A date outside the inclusive range minimumBirthday..maximumBirthday is ignored and the
     * picker stays open. A valid date is committed, clears the default flag and closes the picker.
     */
    fun selectBirthday(value: LocalDate) {
        updateReady { current ->
            if (!current.inputEnabled || value !in current.minimumBirthday..current.maximumBirthday) {
                current
            } else {
                birthdayDefaulted = false
                current.copy(
                    draft = current.draft.copy(birthday = value),
                    isBirthdayPickerVisible = false,
                )
            }
        }
    }

    /**
     * Unlike the other birthday actions, this one does not check inputEnabled. If the picker only
     * showed the default date, the birthday goes back to null; a birthday that existed before or
     * was selected stays.
     */
    fun dismissBirthday() {
        updateReady { current ->
            val draft = if (birthdayDefaulted) current.draft.copy(birthday = null) else current.draft
            birthdayDefaulted = false
            current.copy(draft = draft, isBirthdayPickerVisible = false)
        }
    }

    /**
     * Removes the birthday and closes the picker; a default that was pending no longer counts as a
     * default.
     */
    fun clearBirthday() {
        updateReady { current ->
            if (!current.inputEnabled) {
                current
            } else {
                birthdayDefaulted = false
                current.copy(
                    draft = current.draft.copy(birthday = null),
                    isBirthdayPickerVisible = false,
                )
            }
        }
    }

    /**
     * Ignored unless the state is Ready and saveable, with no duplicate warning and no discard
     * dialog showing.
     */
    fun save() {
        val ready = mutableState.value as? ClientEditorUiState.Ready ?: return
        if (
            !ready.canSave ||
            ready.duplicateMatches.isNotEmpty() ||
            ready.isDiscardConfirmationVisible
        ) {
            return
        }

        // Today is checked again because it may have moved since the picker opened. A birthday
        // before MINIMUM_BIRTHDAY or after today reopens the picker with the new maximum instead
        // of saving.
        val context = currentDateContext()
        val birthday = ready.draft.birthday
        if (birthday != null && (
                birthday < ClientEditorStateHolder.MINIMUM_BIRTHDAY ||
                    birthday > context.today
            )
        ) {
            // This state is derived but not published, so no snapshot is written for it.
            mutableState.value = derive(
                ready.copy(isBirthdayPickerVisible = true, maximumBirthday = context.today),
            )
            return
        }

        // If ClientInput normalization rejects the draft, save returns without changing any state.
        val input = ready.draft.toClientInputOrNull(context.zoneId) ?: return
        // Kept for saveDespiteDuplicate, and cleared further down once no duplicates are found.
        pendingSaveDraft = ready.draft
        // Captured so this job's results are dropped if the session changes while it runs.
        val session = sessionId
        // Assigned directly: only transient flags change, so neither derive nor a snapshot is
        // needed.
        mutableState.value = ready.copy(
            maximumBirthday = context.today,
            isSaving = true,
            hasSaveFailure = false,
            duplicateMatches = emptyList(),
        )

        saveJob = coroutineScope.launch {
            // Takes a single emission of the candidate list. Cancellation is rethrown so that
            // cancelling the job does not show up as a save failure; any other exception becomes a
            // save failure.
            val candidates = try {
                clientQueries.observeDuplicateCandidates().first()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                showSaveFailure(session)
                return@launch
            }

            // If the stored candidates fail to map, the save is blocked as well.
            val validCandidates = when (candidates) {
                is EntityMappingResult.Success -> candidates.value
                is EntityMappingResult.Failure -> {
                    showSaveFailure(session)
                    return@launch
                }
            }

            // Detection runs on the computation dispatcher, and the checkpoint lets it stop early
            // when the job is cancelled. In edit mode the edited client is excluded so it cannot
            // match itself, and at most three matches are kept.
            val matches = withContext(computationDispatcher) {
                val duplicateContext = coroutineContext
                ClientDuplicateDetector.possibleDuplicates(
                    name = input.name,
                    phone = input.phone,
                    existingClients = validCandidates,
                    excluding = (ready.mode as? ClientEditorMode.Edit)?.clientId,
                    cancellationCheckpoint = { duplicateContext.ensureActive() },
                ).take(ClientEditorStateHolder.MAXIMUM_DUPLICATE_MATCHES)
            }

            // Matches pause the save: isSaving ends while pendingSaveDraft stays set, so the user
            // can either confirm or cancel.
            if (matches.isNotEmpty()) {
                updateReady(session) { current ->
                    current.copy(
                        isSaving = false,
                        duplicateMatches = matches.map { client ->
                            ClientEditorDuplicateUiModel(
                                id = client.id,
                                name = client.name,
                                phone = client.phone,
                                isArchived = client.isArchived,
                            )
                        },
                    )
                }
                return@launch
            }

            // No duplicates were found, so the pending draft is dropped and the mutation runs
            // within the same job.
            pendingSaveDraft = null
            performMutation(session, ready.mode, input)
        }
    }

    /**
     * Dropping the pending draft makes any later saveDespiteDuplicate call return early.
     */
    fun cancelDuplicateWarning() {
        pendingSaveDraft = null
        updateReady { it.copy(duplicateMatches = emptyList()) }
    }

    /**
     * Needs both a pending draft and a visible warning, and no save in progress. It saves the
     * draft that was captured when the check ran, after checking that draft's birthday again
     * against today.
     */
    fun saveDespiteDuplicate() {
        val ready = mutableState.value as? ClientEditorUiState.Ready ?: return
        val pendingDraft = pendingSaveDraft ?: return
        if (ready.duplicateMatches.isEmpty() || ready.isSaving) {
            return
        }

        val context = currentDateContext()
        val birthday = pendingDraft.birthday
        if (birthday != null && (
                birthday < ClientEditorStateHolder.MINIMUM_BIRTHDAY ||
                    birthday > context.today
            )
        ) {
            // Same birthday handling as in save, but it also ends the duplicate warning and drops
            // the pending draft.
            pendingSaveDraft = null
            mutableState.value = derive(
                ready.copy(
                    duplicateMatches = emptyList(),
                    isBirthdayPickerVisible = true,
                    maximumBirthday = context.today,
                ),
            )
            return
        }

        // The pending draft is cleared before the job is launched, so a repeated confirmation
        // returns early.
        val input = pendingDraft.toClientInputOrNull(context.zoneId) ?: return
        pendingSaveDraft = null
        val session = sessionId
        mutableState.value = ready.copy(
            maximumBirthday = context.today,
            isSaving = true,
            hasSaveFailure = false,
            duplicateMatches = emptyList(),
        )

        saveJob = coroutineScope.launch {
            performMutation(session, ready.mode, input)
        }
    }

    /**
     * Returns true when the editor may close right away. Loading and failed states close at once.
     * A Ready editor that is neither saving nor saved closes if it has no changes; with changes it
     * shows the discard dialog and returns false. While a save is running, or after one has
     * succeeded, it returns false and leaves the closing to consumeSave.
     */
    fun requestDismiss(): Boolean {
        return when (val current = mutableState.value) {
            ClientEditorUiState.Inactive -> true
            is ClientEditorUiState.Loading,
            is ClientEditorUiState.LoadFailed,
            -> {
                clearSession()
                true
            }
            is ClientEditorUiState.Ready -> {
                if (!current.isSaving && current.savedClientId == null) {
                    if (current.hasChanges) {
                        // Published without derive or a snapshot, because only the dialog flag
                        // changes.
                        mutableState.value = current.copy(
                            isDiscardConfirmationVisible = true,
                        )
                        false
                    } else {
                        clearSession()
                        true
                    }
                } else {
                    false
                }
            }
        }
    }

    fun cancelDiscard() {
        updateReady { it.copy(isDiscardConfirmationVisible = false) }
    }

    /**
     * Closes the editor only when the discard dialog is showing and no save is running.
     */
    fun confirmDiscard(): Boolean {
        val current = mutableState.value as? ClientEditorUiState.Ready ?: return false
        if (!current.isDiscardConfirmationVisible || current.isSaving) {
            return false
        }

        clearSession()
        return true
    }

    /**
     * Closes the editor only when the Ready state's savedClientId equals the given id; a different
     * or absent id leaves the state unchanged.
     */
    fun consumeSave(clientId: UUID): Boolean {
        val current = mutableState.value as? ClientEditorUiState.Ready ?: return false
        if (current.savedClientId != clientId) {
            return false
        }

        clearSession()
        return true
    }

    /**
     * Publishes Loading, then reads a single emission for the client. Read exceptions map to
     * DATABASE_READ, mapping failures to INVALID_STORED_DATA, a null client to NOT_FOUND and an
     * archived client to ARCHIVED_CLIENT.
     */
    private fun loadEdit(
        mode: ClientEditorMode.Edit,
        restored: ClientEditorSavedSnapshot?,
    ) {
        // Captured before launching so that showLoadFailure and showLoadedClient can detect a
        // newer session.
        val session = sessionId
        mutableState.value = ClientEditorUiState.Loading(mode)

        loadJob = coroutineScope.launch {
            val result = try {
                clientQueries.observeById(mode.clientId).first()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                showLoadFailure(
                    session = session,
                    mode = mode,
                    failure = ClientEditorLoadFailure.DATABASE_READ,
                )
                return@launch
            }

            when (result) {
                is EntityMappingResult.Failure -> {
                    showLoadFailure(
                        session = session,
                        mode = mode,
                        failure = ClientEditorLoadFailure.INVALID_STORED_DATA,
                    )
                }
                is EntityMappingResult.Success -> {
                    val client = result.value
                    when {
                        client == null -> showLoadFailure(
                            session = session,
                            mode = mode,
                            failure = ClientEditorLoadFailure.NOT_FOUND,
                        )
                        client.isArchived -> showLoadFailure(
                            session = session,
                            mode = mode,
                            failure = ClientEditorLoadFailure.ARCHIVED_CLIENT,
                        )
                        else -> showLoadedClient(session, mode, client, restored)
                    }
                }
            }
        }
    }

    /**
     * Drops the result if the session or the mode has changed. It builds the draft from the stored
     * client, turning the birthday instant into a local date in the current zone. That draft
     * becomes the baseline even when a restored draft is the one displayed.
     */
    private fun showLoadedClient(
        session: Long,
        mode: ClientEditorMode.Edit,
        client: Client,
        restored: ClientEditorSavedSnapshot?,
    ) {
        if (session != sessionId || activeMode != mode) {
            return
        }

        val context = currentDateContext()
        val draft = ClientEditorDraft(
            name = client.name,
            phone = client.phone.orEmpty(),
            importantInfo = client.importantInfo.orEmpty(),
            note = client.note.orEmpty(),
            birthday = client.birthday?.atZone(context.zoneId)?.toLocalDate(),
            source = client.source.orEmpty(),
        )
        baseline = draft.normalizedForComparison()

        // A restored snapshot takes priority over the loaded client. Without one, the source field
        // shows only when the client has a non-null source.
        publishReady(
            readyState(
                session = session,
                mode = mode,
                draft = restored?.draft ?: draft,
                isSourceVisible = restored?.isSourceVisible ?: (client.source != null),
                today = context.today,
            ),
        )
    }

    /**
     * Creates or updates the client according to the mode. A Committed result records the saved
     * id, which is later matched by consumeSave. Failed and Rejected both show the same save
     * failure.
     */
    private suspend fun performMutation(
        session: Long,
        mode: ClientEditorMode,
        input: ClientInput,
    ) {
        val result = when (mode) {
            ClientEditorMode.Create -> createClient(input)
            is ClientEditorMode.Edit -> updateClient(mode.clientId, input)
        }

        when (result) {
            is VelvitixTransactionResult.Committed -> {
                updateReady(session) { current ->
                    current.copy(
                        isSaving = false,
                        hasSaveFailure = false,
                        duplicateMatches = emptyList(),
                        savedClientId = result.value.id,
                    )
                }
            }
            is VelvitixTransactionResult.Failed,
            is VelvitixTransactionResult.Rejected,
            -> {
                showSaveFailure(session)
            }
        }
    }

    /**
     * Ends the current save attempt; the session check in updateReady makes this a no-op once the
     * session has changed.
     */
    private fun showSaveFailure(session: Long) {
        pendingSaveDraft = null
        updateReady(session) {
            it.copy(
                isSaving = false,
                hasSaveFailure = true,
                duplicateMatches = emptyList(),
            )
        }
    }

    /**
     * Saved state survives only a DATABASE_READ failure, so retryLoad can restore the draft; every
     * other load failure clears it.
     */
    private fun showLoadFailure(
        session: Long,
        mode: ClientEditorMode.Edit,
        failure: ClientEditorLoadFailure,
    ) {
        if (session != sessionId || activeMode != mode) {
            return
        }

        if (failure != ClientEditorLoadFailure.DATABASE_READ) {
            savedState.clear()
        }
        mutableState.value = ClientEditorUiState.LoadFailed(
            mode = mode,
            failure = failure,
        )
    }

    /**
     * Cancels the running jobs and resets the per-session fields before bumping the id, so no
     * earlier job can publish into the new session. Unlike clearSession, it keeps saved state,
     * because the callers restore from it next.
     */
    private fun beginSession(mode: ClientEditorMode): Long {
        loadJob?.cancel()
        saveJob?.cancel()
        loadJob = null
        saveJob = null
        pendingSaveDraft = null
        baseline = null
        birthdayDefaulted = false
        activeMode = mode
        sessionId = Math.incrementExact(sessionId)
        return sessionId
    }

    /**
     * Full teardown: it does the same resets as beginSession, and also forgets the mode, clears
     * saved state and publishes Inactive.
     */
    private fun clearSession() {
        loadJob?.cancel()
        saveJob?.cancel()
        loadJob = null
        saveJob = null
        pendingSaveDraft = null
        baseline = null
        birthdayDefaulted = false
        activeMode = null
        sessionId = Math.incrementExact(sessionId)
        savedState.clear()
        mutableState.value = ClientEditorUiState.Inactive
    }

    /**
     * The check fails if the caller's session is no longer current. derive replaces the false
     * isNameValid and hasChanges values with computed ones.
     */
    private fun readyState(
        session: Long,
        mode: ClientEditorMode,
        draft: ClientEditorDraft,
        isSourceVisible: Boolean,
        today: LocalDate,
    ): ClientEditorUiState.Ready {
        check(session == sessionId)
        return derive(
            ClientEditorUiState.Ready(
                mode = mode,
                draft = draft,
                isSourceVisible = isSourceVisible,
                sourceFocusRequestId = 0,
                isBirthdayPickerVisible = false,
                minimumBirthday = ClientEditorStateHolder.MINIMUM_BIRTHDAY,
                maximumBirthday = today,
                isNameValid = false,
                hasChanges = false,
                isSaving = false,
                hasSaveFailure = false,
                duplicateMatches = emptyList(),
                isDiscardConfirmationVisible = false,
                savedClientId = null,
            ),
        )
    }

    /**
     * Field edits are ignored while input is disabled.
     */
    private fun updateDraft(transform: (ClientEditorDraft) -> ClientEditorDraft) {
        updateReady { current ->
            if (!current.inputEnabled) {
                current
            } else {
                current.copy(draft = transform(current.draft))
            }
        }
    }

    /**
     * The default expectedSession is the current id, so synchronous callers always pass the check,
     * while async callers pass the id they captured. States other than Ready are left untouched.
     */
    private fun updateReady(
        expectedSession: Long = sessionId,
        transform: (ClientEditorUiState.Ready) -> ClientEditorUiState.Ready,
    ) {
        if (expectedSession != sessionId) {
            return
        }
        val current = mutableState.value as? ClientEditorUiState.Ready ?: return
        publishReady(derive(transform(current)))
    }

    /**
     * Every state published here is also saved as a snapshot; states assigned directly to
     * mutableState skip this step.
     */
    private fun publishReady(state: ClientEditorUiState.Ready) {
        mutableState.value = state
        savedState.save(
            ClientEditorSavedSnapshot(
                mode = state.mode,
                draft = state.draft,
                isSourceVisible = state.isSourceVisible,
            ),
        )
    }

    /**
     * The name counts as valid when DomainText.required returns non-null. hasChanges compares
     * normalized drafts, so an edit that normalizes to the same value as the baseline does not
     * count as a change.
     */
    private fun derive(state: ClientEditorUiState.Ready): ClientEditorUiState.Ready {
        return state.copy(
            isNameValid = DomainText.required(state.draft.name) != null,
            hasChanges = state.draft.normalizedForComparison() != baseline,
        )
    }

    /**
     * Reads the zone and the clock fresh on each call, so a change of zone or a date change is
     * picked up.
     */
    private fun currentDateContext(): CurrentDateContext {
        val zoneId = zoneIdProvider.currentZoneId()
        return CurrentDateContext(
            zoneId = zoneId,
            today = clock.instant().atZone(zoneId).toLocalDate(),
        )
    }

    private companion object {
        const val DEFAULT_AGE_YEARS = 25L
        const val MAXIMUM_DUPLICATE_MATCHES = 3
        val MINIMUM_BIRTHDAY: LocalDate = LocalDate.of(1_900, 1, 1)
    }
}

/**
 * Comparison form used for hasChanges: the name goes through DomainText.required, the other text
 * through DomainText.optional, and the birthday is kept unchanged.
 */
private fun ClientEditorDraft.normalizedForComparison(): NormalizedClientEditorDraft {
    val source = this.source

    return NormalizedClientEditorDraft(
        name = DomainText.required(name),
        phone = DomainText.optional(phone),
        importantInfo = DomainText.optional(importantInfo),
        note = DomainText.optional(note),
        birthday = birthday,
        source = DomainText.optional(source),
    )
}

/**
 * Turns the birthday into the instant at the start of that day in the given zone. It returns null
 * when normalizedOrNull rejects the input.
 */
private fun ClientEditorDraft.toClientInputOrNull(zoneId: ZoneId): ClientInput? {
    val source = this.source

    return ClientInput(
        name = name,
        phone = phone,
        importantInfo = importantInfo,
        note = note,
        birthday = birthday?.atStartOfDay(zoneId)?.toInstant(),
        source = source,
    ).normalizedOrNull()
}
