/*
 * Drives a service create or edit form as a StateFlow that moves from Inactive through Loading or
 * LoadFailed to Ready. Each activation starts a session that cancels running load and save jobs
 * and bumps sessionId; coroutines capture that session and drop their results once it changes.
 * Every Ready publish also writes a snapshot to savedState, so a restored create session re-reads
 * its stored ID to learn whether an earlier save already committed. A committed save sets
 * savedServiceId, which blocks input and deactivate until consumeSave is called with that ID.
 */
package app.velvitix.feature.services.ui

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.domain.model.Service
import app.velvitix.feature.services.data.ServiceMutationRejection
import app.velvitix.feature.services.data.ServiceQueries
import app.velvitix.feature.services.domain.ServiceInput
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ServiceEditorStateHolder(
    private val serviceQueries: ServiceQueries,
    private val createService: suspend (UUID, ServiceInput) -> VelvitixTransactionResult<
        Service,
        ServiceMutationRejection,
        >,
    private val updateService: suspend (UUID, ServiceInput) -> VelvitixTransactionResult<
        Service,
        ServiceMutationRejection,
        >,
    private val newServiceId: () -> UUID,
    private val coroutineScope: CoroutineScope,
    private val savedState: ServiceEditorSavedState = EmptyServiceEditorSavedState,
) {
    /**
     * Starts Inactive, and clearSession sets it back to Inactive.
     */
    private val mutableState = MutableStateFlow<ServiceEditorUiState>(ServiceEditorUiState.Inactive)
    val state: StateFlow<ServiceEditorUiState> = mutableState.asStateFlow()

    /**
     * Null while inactive; async results check it together with sessionId before touching state.
     */
    private var activeMode: ServiceEditorMode? = null
    /**
     * The ID a create save will use, kept across failed saves so a repeated create of the same
     * draft hits the same ID; it is replaced after an ID conflict or a recovered mismatch.
     */
    private var activeCreateServiceId: UUID? = null

    // Bumped on every session change so results of stale coroutines are ignored.
    private var sessionId: Long = 0
    /**
     * Both jobs are cancelled whenever a session begins or is cleared.
     */
    private var loadJob: Job? = null
    private var saveJob: Job? = null

    fun activateCreate() {
        // A second call while a create session is live keeps the current draft instead of starting
        // over.
        if (
            activeMode == ServiceEditorMode.Create &&
            mutableState.value !is ServiceEditorUiState.Inactive
        ) {
            return
        }
        // beginSession resets activeCreateServiceId to null, so one of the two branches below must
        // set it before anything publishes.
        val session = beginSession(ServiceEditorMode.Create)
        val restored = savedState.restore(ServiceEditorMode.Create)
        if (restored == null) {
            // Set before publishReady so the first saved snapshot already carries this ID.
            activeCreateServiceId = newServiceId()
            publishReady(ServiceEditorUiState.Ready.create())
        } else {
            // A create snapshot without an ID fails here with IllegalStateException.
            activeCreateServiceId = checkNotNull(restored.createServiceId)
            recoverCreate(restored, session)
        }
    }

    fun activateEdit(serviceId: UUID) {
        val mode = ServiceEditorMode.Edit(serviceId)
        // Re-entering the same edit session that is loading, failed or ready leaves it untouched.
        if (activeMode == mode && mutableState.value !is ServiceEditorUiState.Inactive) {
            return
        }
        val session = beginSession(mode)
        // The restored snapshot is only applied once the service has loaded successfully.
        loadEdit(mode, session, savedState.restore(mode))
    }

    fun retryLoad() {
        // Only a LoadFailed state can be retried; any other state makes this a no-op.
        val failed = mutableState.value as? ServiceEditorUiState.LoadFailed ?: return
        when (val mode = failed.mode) {
            ServiceEditorMode.Create -> {
                // Without a saved create snapshot the failure screen stays as it is, and no new
                // session starts.
                val restored = savedState.restore(mode) ?: return
                val session = beginSession(mode)
                activeCreateServiceId = checkNotNull(restored.createServiceId)
                recoverCreate(restored, session)
            }
            is ServiceEditorMode.Edit -> when (failed.failure) {
                // These failures are final for an edit, and showLoadFailure has already cleared
                // their snapshot.
                ServiceEditorLoadFailure.ARCHIVED_SERVICE,
                ServiceEditorLoadFailure.NOT_FOUND,
                -> Unit
                else -> {
                    val session = beginSession(mode)
                    loadEdit(mode, session, savedState.restore(mode))
                }
            }
        }
    }

    /**
     * Like updatePrice, this is ignored while saving or after a committed save.
     */
    fun updateTitle(value: String) = updateDraft { it.copy(title = value) }

    fun updatePrice(value: String) = updateDraft { it.copy(priceText = value) }

    fun openDuration() {
        updateReady {
            // Opening is refused while input is blocked.
            if (it.acceptsInput && !it.isDurationPickerVisible) {
                it.copy(isDurationPickerVisible = true)
            } else {
                it
            }
        }
    }

    fun selectDuration(durationMinutes: Int) {
        // Invalid durations are dropped before any state is read, and a valid choice leaves the
        // picker open.
        if (!DomainValueLimits.isValidDurationMinutes(durationMinutes)) return
        updateReady {
            // An unchanged duration returns the same state, which updateReady still publishes and
            // saves.
            if (!it.acceptsInput || durationMinutes == it.draft.defaultDurationMinutes) {
                it
            } else {
                it.withDraft(it.draft.copy(defaultDurationMinutes = durationMinutes))
            }
        }
    }

    fun dismissDuration() {
        // No acceptsInput check, so the picker can be closed even while saving.
        updateReady { it.copy(isDurationPickerVisible = false) }
    }

    fun save() {
        val current = mutableState.value as? ServiceEditorUiState.Ready ?: return
        // Both the draft's own canSave rule and the input block must allow the save.
        if (!current.canSave || !current.acceptsInput) return

        // A null input means the draft cannot become a ServiceInput yet.
        val input = current.draft.toServiceInputOrNull()
        if (input == null) {
            // Only a non-blank price text that failed to parse gets a message; other unusable
            // drafts return silently.
            if (DomainText.trimWhitespaceAndNewlines(current.draft.priceText).isNotEmpty() &&
                current.parsedPriceMinor == null
            ) {
                publishReady(
                    current.copy(
                        validationMessage = ServiceEditorValidationMessage.INVALID_PRICE,
                        isDurationPickerVisible = false,
                    ),
                )
            }
            return
        }

        // Captured now so a result that arrives after leaving or restarting is dropped.
        val session = sessionId
        val mode = current.mode
        // Only create saves need the stable ID; edits address the loaded service's ID.
        val createServiceId = if (mode == ServiceEditorMode.Create) {
            checkNotNull(activeCreateServiceId) {
                "An active create editor must own a stable service ID"
            }
        } else {
            null
        }
        // Published before the launch so acceptsInput turns false at once, blocking edits and a
        // second save.
        publishReady(
            current.copy(
                validationMessage = null,
                isDurationPickerVisible = false,
                isSaving = true,
            ),
        )
        saveJob = coroutineScope.launch {
            val result = when (mode) {
                ServiceEditorMode.Create -> {
                    createService(checkNotNull(createServiceId), input)
                }
                is ServiceEditorMode.Edit -> updateService(mode.serviceId, input)
            }
            // The captured session, not the current one, decides whether the outcome is applied.
            handleMutationResult(session, mode, result)
        }
    }

    /**
     * Refuses, returning false and changing nothing, while a save runs or a committed save is
     * unconsumed; otherwise clears the session and its snapshot and returns true.
     */
    fun deactivate(): Boolean =
        when (val current = mutableState.value) {
            ServiceEditorUiState.Inactive,
            is ServiceEditorUiState.Loading,
            is ServiceEditorUiState.LoadFailed,
            -> {
                clearSession()
                true
            }
            is ServiceEditorUiState.Ready -> {
                if (current.isSaving || current.savedServiceId != null) {
                    false
                } else {
                    clearSession()
                    true
                }
            }
        }

    /**
     * Succeeds only for the ID of the committed save; a wrong ID or a non-Ready state returns
     * false and keeps the state.
     */
    fun consumeSave(serviceId: UUID): Boolean {
        val ready = mutableState.value as? ServiceEditorUiState.Ready ?: return false
        if (ready.savedServiceId != serviceId) return false
        clearSession()
        return true
    }

    /**
     * A restored create may have been saved with isSaving already set, so its stored ID is read
     * once to see whether that save committed.
     */
    private fun recoverCreate(
        restored: ServiceEditorSavedSnapshot,
        session: Long,
    ) {
        val mode = ServiceEditorMode.Create
        val serviceId = checkNotNull(restored.createServiceId)
        mutableState.value = ServiceEditorUiState.Loading(mode)
        loadJob = coroutineScope.launch {
            val result = try {
                serviceQueries.observeById(serviceId).first()
            } catch (cause: CancellationException) {
                // Rethrown so cancellation from a new or cleared session is not reported as
                // DATABASE_READ.
                throw cause
            } catch (e: Exception) {
                showLoadFailure(session, mode, ServiceEditorLoadFailure.DATABASE_READ)
                return@launch
            }

            when (result) {
                is EntityMappingResult.Failure -> showLoadFailure(
                    session = session,
                    mode = mode,
                    failure = ServiceEditorLoadFailure.INVALID_STORED_DATA,
                )
                is EntityMappingResult.Success -> resolveCreateRecovery(
                    session = session,
                    restored = restored,
                    existing = result.value,
                )
            }
        }
    }

    private fun resolveCreateRecovery(
        session: Long,
        restored: ServiceEditorSavedSnapshot,
        existing: Service?,
    ) {
        // A late result from an old session or another mode is ignored.
        if (session != sessionId || activeMode != ServiceEditorMode.Create) return
        val ready = ServiceEditorUiState.Ready.create().withDraft(restored.draft)
        val input = restored.draft.toServiceInputOrNull()
        // No row means the save never committed; a matching row means it did; any other row holds
        // the ID, so a fresh one is taken.
        when {
            existing == null -> publishReady(ready)
            // For example, restored title Cut, 30 minutes and price 2500 against an unarchived row
            // with the same three values marks the save done with that row's ID.
            input != null && existing.matchesRecoveredCreate(input) ->
                publishReady(ready.copy(savedServiceId = existing.id))
            else -> {
                activeCreateServiceId = newServiceId()
                publishReady(ready)
            }
        }
    }

    private fun loadEdit(
        mode: ServiceEditorMode.Edit,
        session: Long,
        restored: ServiceEditorSavedSnapshot?,
    ) {
        // The Loading state goes out at once, before the query coroutine starts.
        mutableState.value = ServiceEditorUiState.Loading(mode)
        loadJob = coroutineScope.launch {
            val result = try {
                serviceQueries.observeById(mode.serviceId).first()
            } catch (cause: CancellationException) {
                // Cancellation must propagate so stale loads end quietly.
                throw cause
            } catch (e: Exception) {
                showLoadFailure(session, mode, ServiceEditorLoadFailure.DATABASE_READ)
                return@launch
            }

            when (result) {
                is EntityMappingResult.Failure -> showLoadFailure(
                    session = session,
                    mode = mode,
                    failure = ServiceEditorLoadFailure.INVALID_STORED_DATA,
                )
                is EntityMappingResult.Success -> {
                    val service = result.value
                    // A missing service gives NOT_FOUND, an archived one gives ARCHIVED_SERVICE;
                    // both end the edit for good.
                    when {
                        service == null -> showLoadFailure(
                            session = session,
                            mode = mode,
                            failure = ServiceEditorLoadFailure.NOT_FOUND,
                        )
                        service.isArchived -> showLoadFailure(
                            session = session,
                            mode = mode,
                            failure = ServiceEditorLoadFailure.ARCHIVED_SERVICE,
                        )
                        else -> showLoadedService(session, mode, service, restored)
                    }
                }
            }
        }
    }

    private fun showLoadedService(
        session: Long,
        mode: ServiceEditorMode.Edit,
        service: Service,
        restored: ServiceEditorSavedSnapshot?,
    ) {
        if (session != sessionId || activeMode != mode) return
        // A restored draft replaces the loaded values so unsaved edits survive; without a snapshot
        // the service's own values are shown.
        val ready = ServiceEditorUiState.Ready.edit(service).let { initial ->
            restored?.let { initial.withDraft(it.draft) } ?: initial
        }
        publishReady(ready)
    }

    private fun handleMutationResult(
        session: Long,
        mode: ServiceEditorMode,
        result: VelvitixTransactionResult<Service, ServiceMutationRejection>,
    ) {
        // Committed sets savedServiceId, which turns acceptsInput false until consumeSave.
        when (result) {
            is VelvitixTransactionResult.Committed ->
                updateReady(expectedSession = session) {
                    it.copy(
                        validationMessage = null,
                        isSaving = false,
                        savedServiceId = result.value.id,
                    )
                }
            is VelvitixTransactionResult.Failed -> showSaveFailure(session)
            is VelvitixTransactionResult.Rejected -> when {
                // An ID conflict on create takes a new ID and reports a plain save failure, so the
                // next save uses the new ID.
                result.reason is ServiceMutationRejection.ServiceIdConflict &&
                    mode == ServiceEditorMode.Create ->
                    showCreateIdConflict(session)
                // Archived or missing on edit turns the form into a final LoadFailed state.
                result.reason is ServiceMutationRejection.ServiceArchived &&
                    mode is ServiceEditorMode.Edit ->
                    showLoadFailure(
                        session = session,
                        mode = mode,
                        failure = ServiceEditorLoadFailure.ARCHIVED_SERVICE,
                    )
                result.reason is ServiceMutationRejection.ServiceNotFound &&
                    mode is ServiceEditorMode.Edit ->
                    showLoadFailure(
                        session = session,
                        mode = mode,
                        failure = ServiceEditorLoadFailure.NOT_FOUND,
                    )
                else -> showSaveFailure(session)
            }
        }
    }

    /**
     * Skipped for stale sessions so a newer session's ID is never replaced.
     */
    private fun showCreateIdConflict(session: Long) {
        if (session != sessionId || activeMode != ServiceEditorMode.Create) return
        activeCreateServiceId = newServiceId()
        showSaveFailure(session)
    }

    /**
     * The draft is kept so the user can retry the save.
     */
    private fun showSaveFailure(session: Long) {
        updateReady(expectedSession = session) {
            it.copy(
                validationMessage = ServiceEditorValidationMessage.SAVE_FAILED,
                isSaving = false,
            )
        }
    }

    private fun showLoadFailure(
        session: Long,
        mode: ServiceEditorMode,
        failure: ServiceEditorLoadFailure,
    ) {
        // Only the session and mode that started the load may report its failure.
        if (session != sessionId || activeMode != mode) return
        // DATABASE_READ keeps the snapshot for retryLoad, and create failures keep it because a
        // create retry needs it.
        if (
            mode is ServiceEditorMode.Edit &&
            failure != ServiceEditorLoadFailure.DATABASE_READ
        ) {
            savedState.clear()
        }
        mutableState.value = ServiceEditorUiState.LoadFailed(mode, failure)
    }

    private fun updateDraft(transform: (ServiceEditorDraft) -> ServiceEditorDraft) {
        updateReady {
            // Edits are dropped while saving or after a committed save.
            if (!it.acceptsInput) it else it.withDraft(transform(it.draft))
        }
    }

    /**
     * The default expectedSession is read at call time, so direct calls always pass and only async
     * callers can be stale; activeMode is not checked here.
     */
    private fun updateReady(
        expectedSession: Long = sessionId,
        transform: (ServiceEditorUiState.Ready) -> ServiceEditorUiState.Ready,
    ) {
        if (expectedSession != sessionId) return
        val current = mutableState.value as? ServiceEditorUiState.Ready ?: return
        publishReady(transform(current))
    }

    /**
     * Every Ready publish also persists a snapshot, including the current create ID.
     */
    private fun publishReady(state: ServiceEditorUiState.Ready) {
        mutableState.value = state
        savedState.save(ServiceEditorSavedSnapshot(state.mode, state.draft, activeCreateServiceId))
    }

    /**
     * Does not clear savedState, so the caller can still restore the previous snapshot afterwards.
     */
    private fun beginSession(mode: ServiceEditorMode): Long {
        loadJob?.cancel()
        saveJob?.cancel()
        loadJob = null
        saveJob = null
        activeMode = mode
        activeCreateServiceId = null
        // incrementExact throws on overflow instead of wrapping to an old session number.
        sessionId = Math.incrementExact(sessionId)
        return sessionId
    }

    /**
     * Unlike beginSession, this also erases the snapshot and publishes Inactive.
     */
    private fun clearSession() {
        loadJob?.cancel()
        saveJob?.cancel()
        loadJob = null
        saveJob = null
        activeMode = null
        activeCreateServiceId = null
        sessionId = Math.incrementExact(sessionId)
        savedState.clear()
        mutableState.value = ServiceEditorUiState.Inactive
    }
}

/**
 * Input is open only while no save is running and none has committed.
 */
internal val ServiceEditorUiState.Ready.acceptsInput: Boolean
    get() = !isSaving && savedServiceId == null

/**
 * An archived row never matches; otherwise title, duration and price must all equal the input.
 */
internal fun Service.matchesRecoveredCreate(input: ServiceInput): Boolean =
    !isArchived &&
        title == input.title &&
        defaultDurationMinutes == input.defaultDurationMinutes &&
        defaultPriceMinor == input.defaultPriceMinor
