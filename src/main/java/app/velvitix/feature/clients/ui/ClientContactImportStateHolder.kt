/*
 * Runs one contact-import session as a state machine published through a StateFlow. The session
 * opens a picker effect, reads the chosen contacts from the source, and maps them into candidates
 * on the computation dispatcher. It waits for the existing-client list, shows review rows with
 * duplicate flags, and writes the included rows as one batch. The public methods and the
 * coroutines launched on coroutineScope share the candidate list, client list, flags and jobs;
 * isActive and reviewRevision let late coroutine results be dropped. Activation must come first,
 * and picker results count only after a picker was requested.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.Client
import app.velvitix.feature.clients.data.ClientMutationRejection
import app.velvitix.feature.clients.domain.ClientContactImportCandidate
import app.velvitix.feature.clients.domain.ClientContactImportDraft
import app.velvitix.feature.clients.domain.ClientContactImportMapper
import app.velvitix.feature.clients.domain.ClientDuplicateDetector
import app.velvitix.feature.clients.platform.ClientContactImportReadResult
import app.velvitix.feature.clients.platform.ClientContactImportSource
import app.velvitix.feature.clients.platform.ClientContactPickerResult
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the state of one contact import session.
 *
 * Contact records, phones, candidate ids, selected rows and pending import drafts are kept only in
 * memory for the session and are dropped on clear and completion.
 */
public class ClientContactImportStateHolder(
    private val contactSource: ClientContactImportSource,
    private val observeExistingClients: () -> Flow<EntityMappingResult<List<Client>>>,
    private val importBatch: suspend (List<ClientContactImportDraft>) -> VelvitixTransactionResult<List<Client>, ClientMutationRejection>,
    private val zoneIdProvider: ZoneIdProvider,
    private val coroutineScope: CoroutineScope,
    private val computationDispatcher: CoroutineDispatcher,
) : ClientContactImportPresenter {
    private val mutableState = MutableStateFlow<ClientContactImportUiState>(
        ClientContactImportUiState.Inactive,
    )

    override val clientContactImportState: StateFlow<ClientContactImportUiState> =
        mutableState.asStateFlow()

    /**
     * One counter feeds both picker effect ids and completion ids, so each new effect or
     * completion gets a larger id than any earlier one, and consumers can reject a stale id.
     */
    private val sequence = AtomicLong(0)
    /**
     * False before activation and after clear; every launched coroutine re-checks it after
     * suspending and drops its result once the session is cleared.
     */
    private var isActive = false
    /**
     * Set only by requestPicker and cleared on the first picker result or launch failure, so
     * repeated callbacks for the same picker are ignored.
     */
    private var isAwaitingPickerResult = false
    /**
     * Lets consumeClientContactImportCompletion return true at most once for each Completed state.
     */
    private var completionConsumed = false

    private var sessionCandidates: List<SessionCandidate> = emptyList()
    /**
     * Stays null until the first Success; a Failure after that keeps the last list, so
     * existingClientsReadFailed can only be set while nothing has been loaded.
     */
    private var existingClients: List<Client>? = null
    private var existingClientsReadFailed = false
    /**
     * Each projection takes the next revision and publishes only if it is still the latest. For
     * example, two quick toggles start revisions 1 and 2; if projection 1 finishes last, it sees 2
     * and drops its rows.
     */
    private var reviewRevision = 0L

    private var selectionReadJob: Job? = null
    private var reviewProjectionJob: Job? = null
    private var importJob: Job? = null
    private var existingClientsJob: Job? = null

    /**
     * Repeated calls while active do nothing; client observation starts before the picker so the
     * list can load while the user picks.
     */
    override fun activateClientContactImport() {
        if (isActive) return
        isActive = true
        startExistingClientsObservation()
        if (mutableState.value == ClientContactImportUiState.Inactive) {
            requestPicker()
        }
    }

    override fun deactivateClientContactImport() {
        clear()
    }

    /**
     * The effect id must match the one in the current AwaitingPicker state; the state is kept but
     * the effect is set to null, so later reads of the state don't ask for the picker again.
     */
    override fun consumeClientContactPickerEffect(effectId: Long): Boolean {
        val awaitingPicker = mutableState.value as? ClientContactImportUiState.AwaitingPicker ?: return false
        val effect = awaitingPicker.effect ?: return false
        if (effect.id != effectId) return false
        mutableState.value = awaitingPicker.copy(effect = null)
        return true
    }

    /**
     * A cancelled picker ends the session as Completed with a count of zero rather than as a read
     * failure.
     */
    override fun onClientContactPickerResult(result: ClientContactPickerResult) {
        if (!isActive || !isAwaitingPickerResult) return
        isAwaitingPickerResult = false
        when (result) {
            ClientContactPickerResult.Cancelled -> {
                complete(importedCount = 0)
            }
            ClientContactPickerResult.Invalid -> {
                failRead(ClientContactImportReadFailure.CONTACTS_UNAVAILABLE)
            }
            is ClientContactPickerResult.Selected -> {
                readSelection(result)
            }
        }
    }

    override fun onClientContactPickerLaunchFailed() {
        if (!isActive || !isAwaitingPickerResult) return
        isAwaitingPickerResult = false
        failRead(ClientContactImportReadFailure.CONTACTS_UNAVAILABLE)
    }

    /**
     * Refused while a batch is being written, because requestPicker cancels every job and discards
     * the current candidates.
     */
    override fun retryClientContactSelection() {
        if (!isActive || importJob?.isActive == true) return
        requestPicker()
    }

    /**
     * Unchanged values return early; any real change reprojects all rows, since session duplicate
     * flags depend on which rows are included.
     */
    override fun setClientContactIncluded(candidateId: Int, included: Boolean) {
        if (!canEditReview()) return
        val current = sessionCandidates.firstOrNull { it.id == candidateId } ?: return
        if (current.isIncluded == included) return
        sessionCandidates = sessionCandidates.map { candidate ->
            if (candidate.id == candidateId) candidate.copy(isIncluded = included) else candidate
        }
        projectReview()
    }

    /**
     * Choices that don't fit this contact are ignored. For example, Phone(2) is rejected for a
     * contact with two numbers, whose indices are 0 and 1, and Unresolved is rejected for a
     * contact with a single number.
     */
    override fun selectClientContactPhone(candidateId: Int, choice: ClientContactPhoneChoice) {
        if (!canEditReview()) return
        val current = sessionCandidates.firstOrNull { it.id == candidateId } ?: return
        if (!choice.isValidFor(current.candidate.phoneNumbers) || current.phoneChoice == choice) return
        sessionCandidates = sessionCandidates.map { candidate ->
            if (candidate.id == candidateId) candidate.copy(phoneChoice = choice) else candidate
        }
        projectReview()
    }

    /**
     * Runs only from Review with canImport set, with no import running, at least one included row,
     * and every included row's phone resolved; the last check also keeps resolvedDraft's check
     * from throwing.
     */
    override fun importSelectedClients() {
        val review = mutableState.value as? ClientContactImportUiState.Review ?: return
        if (!review.canImport || importJob?.isActive == true) return
        val selected = sessionCandidates.filter { it.isIncluded }
        if (selected.isEmpty()) return
        if (selected.any { it.phoneChoice.isUnresolved }) return

        val drafts = selected.map { candidate -> candidate.resolvedDraft() }
        // Stops a pending projection before the importing state is set, so stale rows can't
        // replace it.
        reviewProjectionJob?.cancel()
        mutableState.value = review.copy(
            isImporting = true,
            hasImportFailure = false,
        )
        importJob = coroutineScope.launch {
            // CancellationException extends RuntimeException, so it is caught and rethrown first
            // to let clear stop the write; any other runtime exception is treated like a Rejected
            // or Failed result.
            val result = try {
                importBatch(drafts)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: RuntimeException) {
                null
            }
            // If the session was cleared during the write, the result is not shown.
            if (!isActive) return@launch
            when (result) {
                is VelvitixTransactionResult.Committed -> complete(result.value.size)
                is VelvitixTransactionResult.Rejected,
                is VelvitixTransactionResult.Failed,
                null -> projectReview(hasImportFailure = true)
            }
        }
    }

    /**
     * Only the failure flag is cleared; the rows and their choices stay as they were.
     */
    override fun dismissClientContactImportFailure() {
        val review = mutableState.value as? ClientContactImportUiState.Review ?: return
        if (!review.hasImportFailure) return
        mutableState.value = review.copy(
            hasImportFailure = false,
        )
    }

    /**
     * Dismissal is refused while the batch write runs, so the write is never cancelled from here;
     * a false result tells the caller the sheet stays open.
     */
    override fun requestClientContactImportDismiss(): Boolean {
        if (importJob?.isActive == true) return false
        clear()
        return true
    }

    /**
     * The state stays Completed after consumption; only the first call with the current id returns
     * true.
     */
    override fun consumeClientContactImportCompletion(completionId: Long): Boolean {
        val complete = mutableState.value as? ClientContactImportUiState.Completed ?: return false
        if (complete.id != completionId || completionConsumed) return false
        completionConsumed = true
        return true
    }

    /**
     * Clears the session the same way as deactivation.
     */
    fun close() {
        clear()
    }

    /**
     * Restarts client observation because complete cancels it and nulls the list, for example when
     * retrying after a cancelled picker; then it drops any running work and candidates before
     * issuing a fresh effect.
     */
    private fun requestPicker() {
        startExistingClientsObservation()
        selectionReadJob?.cancel()
        reviewProjectionJob?.cancel()
        importJob?.cancel()
        sessionCandidates = emptyList()
        isAwaitingPickerResult = true
        completionConsumed = false
        mutableState.value = ClientContactImportUiState.AwaitingPicker(
            effect = ClientContactPickerEffect(sequence.incrementAndGet()),
        )
    }

    /**
     * ReadingSelection covers both the contact read and, later, the wait for the existing-client
     * list.
     */
    private fun readSelection(selected: ClientContactPickerResult.Selected) {
        mutableState.value = ClientContactImportUiState.ReadingSelection
        selectionReadJob?.cancel()
        selectionReadJob = coroutineScope.launch {
            // Source errors other than cancellation become DataUnavailable, which is reported as
            // CONTACTS_UNAVAILABLE.
            val read = try {
                contactSource.read(selected.selection)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: RuntimeException) {
                ClientContactImportReadResult.DataUnavailable
            }
            if (!isActive) return@launch
            when (read) {
                is ClientContactImportReadResult.Success -> {
                    // The zone is read once, so every record in this selection is mapped with the
                    // same zone.
                    val zoneId = zoneIdProvider.currentZoneId()
                    val mapped = withContext(computationDispatcher) {
                        // Records the mapper returns null for are dropped; ensureActive between
                        // records lets a cancel stop a long selection early.
                        read.records.mapNotNull { record ->
                            currentCoroutineContext().ensureActive()
                            ClientContactImportMapper.candidate(
                                displayName = record.displayName,
                                phoneNumbers = record.phoneNumbers,
                                birthdayValues = record.birthdayValues,
                                zoneId = zoneId,
                            )
                        }
                    }
                    if (!isActive) return@launch
                    // Reached both when every record was rejected and when the source returned no
                    // records.
                    if (mapped.isEmpty()) {
                        failRead(ClientContactImportReadFailure.NO_VALID_CONTACTS)
                    } else {
                        // Ids are positions in the mapped list, so they are unique within the
                        // session. For example, three records with the middle one rejected give
                        // ids 0 and 1.
                        sessionCandidates = mapped.mapIndexed { index, candidate ->
                            SessionCandidate.from(id = index, candidate = candidate)
                        }
                        presentReviewWhenReady()
                    }
                }
                ClientContactImportReadResult.InvalidSelection,
                ClientContactImportReadResult.DataUnavailable,
                ClientContactImportReadResult.SelectionTooLarge,
                -> failRead(ClientContactImportReadFailure.CONTACTS_UNAVAILABLE)
            }
        }
    }

    /**
     * At most one collector runs; it lasts for the session, so each later Success triggers a fresh
     * review with the new client list.
     */
    private fun startExistingClientsObservation() {
        if (existingClientsJob?.isActive == true) return
        existingClientsJob = coroutineScope.launch {
            try {
                observeExistingClients().collect { result ->
                    if (!isActive) return@collect
                    when (result) {
                        is EntityMappingResult.Success -> {
                            existingClients = result.value
                            existingClientsReadFailed = false
                            presentReviewWhenReady()
                        }
                        is EntityMappingResult.Failure -> {
                            // A Failure after any successful list is ignored.
                            if (existingClients == null) {
                                existingClientsReadFailed = true
                                // Candidates are kept so a later Success from the same flow can
                                // still open the review; without candidates,
                                // presentReviewWhenReady reports the failure once they arrive.
                                if (sessionCandidates.isNotEmpty()) {
                                    failRead(ClientContactImportReadFailure.CLIENTS_UNAVAILABLE, retainCandidates = true)
                                }
                            }
                        }
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: RuntimeException) {
                // An exception ends collection and is handled like a first Failure, unless clear
                // already ran or a list was loaded.
                if (isActive && existingClients == null) {
                    existingClientsReadFailed = true
                    if (sessionCandidates.isNotEmpty()) {
                        failRead(ClientContactImportReadFailure.CLIENTS_UNAVAILABLE, retainCandidates = true)
                    }
                }
            }
        }
    }

    /**
     * Joins the two inputs: it needs both candidates and the client list, and does nothing while a
     * batch is being written so the importing state isn't replaced.
     */
    private fun presentReviewWhenReady() {
        if (sessionCandidates.isEmpty() || importJob?.isActive == true) return
        if (existingClients != null) {
            projectReview()
        } else if (existingClientsReadFailed) {
            failRead(ClientContactImportReadFailure.CLIENTS_UNAVAILABLE, retainCandidates = true)
        } else {
            mutableState.value = ClientContactImportUiState.ReadingSelection
        }
    }

    /**
     * The client list and candidate list are captured before launching, so the background pass
     * works on one consistent snapshot; edits made meanwhile start a newer revision instead.
     */
    private fun projectReview(hasImportFailure: Boolean = false) {
        val persistedClients = existingClients ?: return
        val candidates = sessionCandidates
        if (candidates.isEmpty()) return
        val revision = ++reviewRevision
        reviewProjectionJob?.cancel()
        reviewProjectionJob = coroutineScope.launch {
            val rows = withContext(computationDispatcher) {
                val context = currentCoroutineContext()
                candidates.map { candidate ->
                    context.ensureActive()
                    val selectedPhone = candidate.selectedPhone
                    val hasExistingClientMatch = ClientDuplicateDetector.possibleDuplicates(
                        name = candidate.candidate.name,
                        phone = selectedPhone,
                        existingClients = persistedClients,
                        cancellationCheckpoint = context::ensureActive,
                    ).isNotEmpty()
                    // Session matches count only between included rows, and only included rows are
                    // flagged; this check compares each row with every other row, so it is
                    // quadratic and checks for cancellation in its inner loop.
                    val hasIncludedSessionMatch = candidate.isIncluded && candidates.any { other ->
                        context.ensureActive()
                        other.id != candidate.id &&
                            other.isIncluded &&
                            ClientDuplicateDetector.isPossibleDuplicate(
                                name = candidate.candidate.name,
                                phone = selectedPhone,
                                candidateName = other.candidate.name,
                                candidatePhone = other.selectedPhone,
                            )
                    }
                    candidate.toUiModel(
                        isPossibleDuplicate = candidate.isIncluded &&
                            (hasExistingClientMatch || hasIncludedSessionMatch),
                    )
                }
            }
            // Results are dropped after clear, after a newer projection started, or while an
            // import runs.
            if (!isActive || revision != reviewRevision || importJob?.isActive == true) return@launch
            mutableState.value = ClientContactImportUiState.Review(
                rows = rows,
                hasImportFailure = hasImportFailure,
            )
        }
    }

    private fun canEditReview(): Boolean =
        mutableState.value is ClientContactImportUiState.Review && importJob?.isActive != true

    /**
     * Candidates are discarded unless retainCandidates is set, which only the CLIENTS_UNAVAILABLE
     * paths do.
     */
    private fun failRead(
        reason: ClientContactImportReadFailure,
        retainCandidates: Boolean = false,
    ) {
        if (!retainCandidates) sessionCandidates = emptyList()
        mutableState.value = ClientContactImportUiState.ReadFailed(reason)
    }

    /**
     * Wipes contact data and stops client observation but leaves isActive true, so a retry can
     * start a new pick in the same session.
     */
    private fun complete(importedCount: Int) {
        clearSensitiveState()
        completionConsumed = false
        mutableState.value = ClientContactImportUiState.Completed(
            id = sequence.incrementAndGet(),
            importedCount = importedCount,
        )
    }

    private fun clear() {
        isActive = false
        clearSensitiveState()
        completionConsumed = false
        mutableState.value = ClientContactImportUiState.Inactive
    }

    /**
     * Bumping the revision makes any projection still in flight discard its rows, even if it
     * ignores cancellation.
     */
    private fun clearSensitiveState() {
        isAwaitingPickerResult = false
        selectionReadJob?.cancel()
        reviewProjectionJob?.cancel()
        importJob?.cancel()
        existingClientsJob?.cancel()
        selectionReadJob = null
        reviewProjectionJob = null
        importJob = null
        existingClientsJob = null
        sessionCandidates = emptyList()
        existingClients = null
        existingClientsReadFailed = false
        reviewRevision += 1
    }

    /**
     * Immutable row state; edits replace the whole list with a copied entry, which keeps snapshots
     * taken by projectReview stable.
     */
    private data class SessionCandidate(
        val id: Int,
        val candidate: ClientContactImportCandidate,
        val isIncluded: Boolean,
        val phoneChoice: ClientContactPhoneChoice,
    ) {
        /**
         * Null for WithoutPhone and Unresolved, and also null if the stored index is outside the
         * contact's numbers.
         */
        val selectedPhone: String?
            get() = (phoneChoice as? ClientContactPhoneChoice.Phone)
                ?.let { choice -> candidate.phoneNumbers.getOrNull(choice.index) }

        /**
         * Throws IllegalStateException for excluded or unresolved rows; importSelectedClients
         * filters both out before calling.
         */
        fun resolvedDraft(): ClientContactImportDraft {
            check(isIncluded && !phoneChoice.isUnresolved)
            return ClientContactImportDraft(
                name = candidate.name,
                phone = selectedPhone,
                birthday = candidate.birthday?.instant,
            )
        }

        /**
         * The row shows the birthday as a local date, while the draft carries its instant.
         */
        fun toUiModel(isPossibleDuplicate: Boolean): ClientContactImportRowUiModel =
            ClientContactImportRowUiModel(
                id = id,
                name = candidate.name,
                phoneNumbers = candidate.phoneNumbers,
                birthday = candidate.birthday?.localDate,
                isIncluded = isIncluded,
                phoneChoice = phoneChoice,
                isPossibleDuplicate = isPossibleDuplicate,
            )

        companion object {
            // The starting choice depends on the number count: none gives WithoutPhone, one gives
            // Phone(0), and two or more give Unresolved, which must be picked before import.
            fun from(
                id: Int,
                candidate: ClientContactImportCandidate,
            ): SessionCandidate =
                SessionCandidate(
                    id = id,
                    candidate = candidate,
                    isIncluded = true,
                    phoneChoice = when (candidate.phoneNumbers.size) {
                        0 -> ClientContactPhoneChoice.WithoutPhone
                        1 -> ClientContactPhoneChoice.Phone(0)
                        else -> ClientContactPhoneChoice.Unresolved
                    },
                )
        }
    }
}

// Whether this choice is still consistent with the contact's phone numbers.
private fun ClientContactPhoneChoice.isValidFor(phoneNumbers: List<String>): Boolean =
    when (this) {
        // Matches the starting choices in SessionCandidate.from, so a row can be set back to
        // Unresolved only when it has several numbers.
        ClientContactPhoneChoice.Unresolved -> phoneNumbers.size > 1
        ClientContactPhoneChoice.WithoutPhone -> true
        is ClientContactPhoneChoice.Phone -> index in phoneNumbers.indices
    }
