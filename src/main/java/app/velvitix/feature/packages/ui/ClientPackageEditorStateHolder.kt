/*
 * Drives an editor that creates a package for a client. The session is either bound to one client
 * from the start or general, where the client is picked later, and each step is published as a
 * ClientPackageEditorUiState through a StateFlow. Activation restores a snapshot from savedState,
 * or takes fresh package and ledger-entry ids from the mutator, then observes the client and maps
 * each result to Ready, NotFound, Archived or Failed. Edits and saves pass through publishReady,
 * which mirrors the Ready state into private fields and rewrites the snapshot. Every launched job
 * carries the sessionId it started under, so results from an older session are dropped.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.ClientRepository
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.domain.model.Client
import app.velvitix.feature.packages.data.ClientPackageMutationCommit
import app.velvitix.feature.packages.data.ClientPackageMutationRejection
import app.velvitix.feature.packages.data.ClientPackageMutator
import app.velvitix.feature.packages.domain.CreateClientPackageCommand
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * savedState is read once per activation and written after each published Ready state. Ids found
 * in a restored snapshot take precedence over new ids from mutations.
 */
internal class ClientPackageEditorStateHolder(
    private val clientRepository: ClientRepository,
    private val mutations: ClientPackageMutator,
    private val clock: Clock,
    private val zoneIdProvider: ZoneIdProvider,
    private val coroutineScope: CoroutineScope,
    private val savedState: ClientPackageEditorSavedState = EmptyClientPackageEditorSavedState,
) {
    /**
     * Inactive means no session exists. The ownership checks treat it as owning nothing, and
     * clearSession returns here.
     */
    private val mutableState = MutableStateFlow<ClientPackageEditorUiState>(
        ClientPackageEditorUiState.Inactive,
    )
    val state: StateFlow<ClientPackageEditorUiState> = mutableState.asStateFlow()

    /**
     * Both jobs are cancelled when a session begins or is cleared. readJob is also replaced
     * whenever a new read starts.
     */
    private var readJob: Job? = null
    private var saveJob: Job? = null
    /**
     * Each job captures this value, and isCurrent compares it against the current one.
     * incrementExact throws ArithmeticException on Long overflow rather than wrapping back to an
     * old id.
     */
    private var sessionId = 0L
    private var isGeneralSession = false
    private var activeClientId: UUID? = null
    private var activePackageId: UUID? = null
    private var activeChargeEntryId: UUID? = null
    private var activeZoneId: ZoneId? = null
    private var activeToday: LocalDate? = null
    private var activeDraft: ClientPackageEditorDraft? = null
    /**
     * These hold the last value of each date field, so a date switched off and then on again gets
     * its previous value back. They are seeded by initializeRememberedDates.
     */
    private var lastPurchasedAt: LocalDate? = null
    private var lastStartsAt: LocalDate? = null
    private var lastExpiresAt: LocalDate? = null
    /**
     * This is the command last submitted. save reuses it unchanged, so a retry sends the same
     * package and ledger-entry ids. It is dropped when the ids rotate or when the save is rejected
     * for a reason other than an id conflict.
     */
    private var pendingCommand: CreateClientPackageCommand? = null
    /**
     * Set only when a commit matches the command. While it is set, dismissal is blocked until
     * consumeSave receives this same id.
     */
    private var savedPackageId: UUID? = null
    /**
     * True when a restored or committed command is still unresolved. The second flag limits the
     * automatic resubmission in showReady to one per session, or one per client selection.
     */
    private var isRecoveringPendingCommand = false
    private var hasAutomaticallyRetriedPendingCommand = false

    fun ownsSession(clientId: UUID): Boolean {
        return !isGeneralSession &&
            activeClientId == clientId &&
            mutableState.value !is ClientPackageEditorUiState.Inactive
    }

    fun ownsGeneralSession(): Boolean {
        return isGeneralSession &&
            mutableState.value !is ClientPackageEditorUiState.Inactive
    }

    /**
     * A Ready state blocks dismissal while saving, recovering, or holding a save that has not been
     * consumed. Loading and Failed states carry no saving flag, but a restored session can sit in
     * them while still holding an unresolved command or a saved id, so those two conditions block
     * there too.
     */
    fun isRouteDismissBlocked(): Boolean {
        return when (val currentState = mutableState.value) {
            is ClientPackageEditorUiState.Ready -> {
                currentState.isSaving ||
                    isRecoveringPendingCommand ||
                    savedPackageId != null
            }

            is ClientPackageEditorUiState.Loading,
            is ClientPackageEditorUiState.Failed,
            -> isRecoveringPendingCommand || savedPackageId != null

            ClientPackageEditorUiState.Inactive,
            is ClientPackageEditorUiState.NotFound,
            is ClientPackageEditorUiState.Archived,
            -> false
        }
    }

    /**
     * Calling this again for the client that already owns a live per-client session does nothing.
     * Any other session, including a general one, is discarded first.
     */
    fun activate(clientId: UUID) {
        if (
            !isGeneralSession &&
            activeClientId == clientId &&
            mutableState.value !is ClientPackageEditorUiState.Inactive
        ) {
            return
        }
        beginSession(clientId = clientId, isGeneral = false)
        // A null snapshot makes restoreOperation take new ids and leave the draft empty. startRead
        // then creates a draft dated today.
        val restored = savedState.restore(clientId)
        restoreOperation(restored)
        startRead()
    }

    fun activateGeneral() {
        if (isGeneralSession && mutableState.value !is ClientPackageEditorUiState.Inactive) {
            return
        }
        // beginSession resets activeClientId to null, so the client stored in the snapshot is
        // applied only after restoreOperation runs.
        beginSession(clientId = null, isGeneral = true)
        val restored = savedState.restoreGeneral()
        restoreOperation(restored)
        activeClientId = restored?.clientId
        // With no client chosen, nothing needs to be read, so the draft is shown directly.
        if (activeClientId == null) {
            showGeneralDraft()
        } else {
            startRead()
        }
    }

    /**
     * This only works in a general session whose Ready state accepts input. Picking the client
     * already shown returns true and does nothing.
     */
    fun selectClient(clientId: UUID): Boolean {
        val currentState = mutableState.value as? ClientPackageEditorUiState.Ready
            ?: return false
        if (!isGeneralSession || !currentState.acceptsInput) return false
        if (currentState.client?.id == clientId) return true
        readJob?.cancel()
        readJob = null
        // Bumping the session makes any emission still queued for the previous client's read fail
        // isCurrent.
        sessionId = Math.incrementExact(sessionId)
        // A command built for the previous client may already have been written under these ids,
        // so the new client gets fresh ones. The draft itself is kept.
        if (pendingCommand != null) rotateOperationIds()
        activeClientId = clientId
        pendingCommand = null
        savedPackageId = null
        isRecoveringPendingCommand = false
        hasAutomaticallyRetriedPendingCommand = false
        // The snapshot is written before the read starts. A restore therefore comes back to the
        // newly selected client.
        saveSnapshot()
        startRead()
        return true
    }

    /**
     * This acts only from Failed. A general session with no client failed while reading the date
     * context, so it retries that instead of the repository.
     */
    fun retryLoad() {
        if (mutableState.value !is ClientPackageEditorUiState.Failed) return
        if (activeClientId == null && isGeneralSession) {
            showGeneralDraft()
        } else {
            startRead()
        }
    }

    fun updateTitle(value: String) {
        updateDraft { it.copy(title = value) }
    }

    fun updatePrice(value: String) {
        updateDraft { it.copy(priceText = value) }
    }

    fun decreaseUnits() {
        updateDraft {
            // The count is clamped to the domain range. At MIN_PACKAGE_UNITS the draft stays the
            // same, and updateDraft returns without publishing.
            it.copy(totalUnits = (it.totalUnits - 1).coerceAtLeast(DomainValueLimits.MIN_PACKAGE_UNITS))
        }
    }

    fun increaseUnits() {
        updateDraft {
            it.copy(totalUnits = (it.totalUnits + 1).coerceAtMost(DomainValueLimits.MAX_PACKAGE_UNITS))
        }
    }

    /**
     * Nothing happens until a date context exists. Disabling a field stores its value before
     * clearing it. Enabling keeps any existing date, otherwise uses the remembered one, otherwise
     * today. For example, if startsAt D is disabled, lastStartsAt becomes D and the field becomes
     * null; re-enabling it restores D. The picker always closes, even if the draft did not change.
     */
    fun setDateEnabled(field: ClientPackageEditorDateField, enabled: Boolean) {
        val today = activeToday ?: return
        updateDraft(clearDatePicker = true) { draft ->
            val currentDate = draft.date(field)
            if (!enabled && currentDate != null) rememberDate(field, currentDate)
            val nextDate = when {
                !enabled -> null
                currentDate != null -> currentDate
                else -> rememberedDate(field) ?: today
            }
            when (field) {
                ClientPackageEditorDateField.PURCHASED_AT -> {
                    draft.copy(purchasedAt = nextDate)
                }
                ClientPackageEditorDateField.STARTS_AT -> {
                    draft.copy(startsAt = nextDate)
                }
                ClientPackageEditorDateField.EXPIRES_AT -> {
                    draft.copy(expiresAt = nextDate)
                }
            }
        }
    }

    /**
     * A picker opens only for a field that currently has a date and only while input is accepted.
     * Otherwise the state is republished unchanged.
     */
    fun openDate(field: ClientPackageEditorDateField) {
        updateReady { readyState ->
            if (readyState.acceptsInput && readyState.draft.date(field) != null) {
                readyState.copy(datePickerField = field)
            } else {
                readyState
            }
        }
    }

    fun selectDate(value: LocalDate) {
        val field = (mutableState.value as? ClientPackageEditorUiState.Ready)
            ?.datePickerField
            ?: return
        // expectedDatePicker makes updateDraft drop the value if the picker for this field is no
        // longer open when the update runs. rememberDate sits inside the transform, so it runs
        // only when that check passes.
        updateDraft(expectedDatePicker = field, clearDatePicker = true) { draft ->
            rememberDate(field, value)
            when (field) {
                ClientPackageEditorDateField.PURCHASED_AT -> {
                    draft.copy(purchasedAt = value)
                }
                ClientPackageEditorDateField.STARTS_AT -> {
                    draft.copy(startsAt = value)
                }
                ClientPackageEditorDateField.EXPIRES_AT -> {
                    draft.copy(expiresAt = value)
                }
            }
        }
    }

    fun dismissDate() {
        updateReady { it.copy(datePickerField = null) }
    }

    /**
     * Saving is allowed while recovering even if input is not accepted. This lets the automatic
     * resubmission from showReady get through.
     */
    fun save() {
        val readyState = mutableState.value as? ClientPackageEditorUiState.Ready
            ?: return
        if (
            readyState.isSaving ||
            (!readyState.acceptsInput && !readyState.isRecoveringPendingCommand)
        ) {
            return
        }
        // Checks run in order: title, then price, then date range. Only the first failure is
        // published.
        val title = DomainText.required(readyState.draft.title)
        if (title == null) {
            publishReady(
                readyState.copy(validation = ClientPackageEditorValidation.TITLE_REQUIRED),
            )
            return
        }
        val priceMinor = when (
            val result = readyState.draft.parsePrice()
        ) {
            // A missing price is allowed and reaches the command as a null amount.
            PackageEditorPriceResult.Missing -> null
            PackageEditorPriceResult.Invalid -> {
                publishReady(
                    readyState.copy(validation = ClientPackageEditorValidation.INVALID_PRICE),
                )
                return
            }
            is PackageEditorPriceResult.Valid -> result.amountMinor
        }
        val startsAt = readyState.draft.startsAt
        val expiresAt = readyState.draft.expiresAt
        // Equal start and expiry dates pass because isBefore is strict. An expiry one day before
        // the start fails.
        if (startsAt != null && expiresAt != null && expiresAt.isBefore(startsAt)) {
            publishReady(
                readyState.copy(validation = ClientPackageEditorValidation.INVALID_DATE_RANGE),
            )
            return
        }
        // A pending command is reused as it is, ignoring the current draft. This is consistent
        // because any draft change rotates the ids and clears pendingCommand. Both ids are always
        // set by restoreOperation before a Ready state can exist.
        val command = pendingCommand ?: readyState.createCommandOrNull(
            packageId = checkNotNull(activePackageId),
            chargeEntryId = checkNotNull(activeChargeEntryId),
            normalizedTitle = title,
            priceMinor = priceMinor,
        )
        if (command == null) {
            publishReady(
                readyState.copy(validation = ClientPackageEditorValidation.CREATE_FAILED),
            )
            return
        }
        // The command is stored before the launch, so the snapshot written by publishReady holds
        // it. A restore taken mid-save then sees an unresolved command.
        pendingCommand = command
        publishReady(
            readyState.copy(
                isSaving = true,
                validation = null,
                datePickerField = null,
            ),
        )
        // The session is captured here so handleMutationResult can ignore a result that arrives
        // after the session changed.
        val submitSessionId = sessionId
        saveJob = coroutineScope.launch {
            val result = mutations.create(command)
            handleMutationResult(
                session = submitSessionId,
                command = command,
                result = result,
            )
        }
    }

    /**
     * This applies only to the per-client session for this client. It refuses while
     * isRouteDismissBlocked is true, and otherwise clears the session and its snapshot.
     */
    fun requestDismiss(clientId: UUID): Boolean {
        if (isGeneralSession || activeClientId != clientId) return false
        if (isRouteDismissBlocked()) return false
        clearSession()
        return true
    }

    fun requestDismiss(): Boolean {
        if (!isGeneralSession) return false
        if (isRouteDismissBlocked()) return false
        clearSession()
        return true
    }

    /**
     * A completed save is acknowledged only with the exact package id the Ready state reports.
     * Acknowledging it clears the session.
     */
    fun consumeSave(clientId: UUID, packageId: UUID): Boolean {
        if (isGeneralSession || activeClientId != clientId) return false
        val readyState = mutableState.value as? ClientPackageEditorUiState.Ready
            ?: return false
        if (readyState.savedPackageId != packageId) return false
        clearSession()
        return true
    }

    fun consumeSave(packageId: UUID): Boolean {
        if (!isGeneralSession) return false
        val readyState = mutableState.value as? ClientPackageEditorUiState.Ready
            ?: return false
        if (readyState.savedPackageId != packageId) return false
        clearSession()
        return true
    }

    private fun startRead() {
        val clientId = activeClientId ?: return
        readJob?.cancel()
        readJob = null
        // A stored zone and today are reused, so rereads within a session keep the same date
        // context. Reading the device zone or clock can throw, which shows DEVICE_SETTINGS_READ
        // and skips the read.
        val context = try {
            activeZoneId?.let { zoneId ->
                activeToday?.let { today -> PackageEditorDateContext(zoneId, today) }
            } ?: currentDateContext()
        } catch (_: Exception) {
            mutableState.value = ClientPackageEditorUiState.Failed(
                clientId = clientId,
                failure = ClientPackageEditorLoadFailure.DEVICE_SETTINGS_READ,
            )
            return
        }
        activeZoneId = context.zoneId
        activeToday = context.today
        if (activeDraft == null) {
            activeDraft = ClientPackageEditorDraft(purchasedAt = context.today)
        }
        checkNotNull(activeDraft).initializeRememberedDates(context.today)
        // Loading is set directly rather than through publishReady. The snapshot is therefore
        // written explicitly here.
        saveSnapshot()
        mutableState.value = ClientPackageEditorUiState.Loading(clientId)
        val readSessionId = sessionId
        readJob = coroutineScope.launch {
            try {
                clientRepository.observeById(clientId).collect { result ->
                    handleClientResult(
                        session = readSessionId,
                        clientId = clientId,
                        result = result,
                    )
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so a replaced or cleared read ends quietly instead of
                // showing DATABASE_READ.
                throw cause
            } catch (_: Exception) {
                showReadFailure(
                    session = readSessionId,
                    clientId = clientId,
                    failure = ClientPackageEditorLoadFailure.DATABASE_READ,
                )
            }
        }
    }

    /**
     * Emissions from an older session or another client are ignored.
     */
    internal fun handleClientResult(
        session: Long,
        clientId: UUID,
        result: EntityMappingResult<Client?>,
    ) {
        if (!isCurrent(session, clientId)) return
        val currentReady = mutableState.value as? ClientPackageEditorUiState.Ready
        // Emissions are ignored while a save is running. Otherwise showReady would publish
        // isSaving = false in the middle of the save.
        if (currentReady?.isSaving == true) return
        when (result) {
            is EntityMappingResult.Failure -> {
                showReadFailure(
                    session = session,
                    clientId = clientId,
                    failure = ClientPackageEditorLoadFailure.INVALID_STORED_DATA,
                )
            }
            is EntityMappingResult.Success -> {
                val client = result.value
                when {
                    client == null -> {
                        // A missing or archived client ends in a terminal state with no snapshot.
                        // isRouteDismissBlocked reports false for both states.
                        savedState.clear()
                        mutableState.value = ClientPackageEditorUiState.NotFound(clientId)
                    }
                    client.isArchived -> {
                        savedState.clear()
                        mutableState.value = ClientPackageEditorUiState.Archived(
                            client.toUiModel(),
                        )
                    }
                    else -> showReady(client)
                }
            }
        }
    }

    /**
     * This returns silently if the date context or draft is missing. startRead sets all three
     * before launching, and the validation already shown survives repeated emissions.
     */
    private fun showReady(client: Client) {
        val zoneId = activeZoneId ?: return
        val today = activeToday ?: return
        val draft = activeDraft ?: return
        val current = mutableState.value as? ClientPackageEditorUiState.Ready
        publishReady(
            ClientPackageEditorUiState.Ready(
                client = client.toUiModel(),
                draft = draft,
                zoneId = zoneId,
                today = today,
                isGeneral = isGeneralSession,
                isSaving = false,
                isRecoveringPendingCommand = isRecoveringPendingCommand,
                validation = current?.validation,
                savedPackageId = savedPackageId,
            ),
        )
        // A restored unresolved command is resubmitted once, as soon as the client is shown. save
        // reuses pendingCommand, so the same ids are sent again.
        if (
            isRecoveringPendingCommand &&
            !hasAutomaticallyRetriedPendingCommand &&
            savedPackageId == null
        ) {
            hasAutomaticallyRetriedPendingCommand = true
            save()
        }
    }

    /**
     * No repository read happens here. Unlike startRead, the date context is recomputed on every
     * call.
     */
    private fun showGeneralDraft() {
        val context = try {
            currentDateContext()
        } catch (_: Exception) {
            mutableState.value = ClientPackageEditorUiState.Failed(
                clientId = null,
                failure = ClientPackageEditorLoadFailure.DEVICE_SETTINGS_READ,
            )
            return
        }
        activeZoneId = context.zoneId
        activeToday = context.today
        if (activeDraft == null) {
            activeDraft = ClientPackageEditorDraft(purchasedAt = context.today)
        }
        checkNotNull(activeDraft).initializeRememberedDates(context.today)
        publishReady(
            ClientPackageEditorUiState.Ready(
                client = null,
                draft = checkNotNull(activeDraft),
                zoneId = context.zoneId,
                today = context.today,
                isGeneral = true,
            ),
        )
    }

    private fun showReadFailure(
        session: Long,
        clientId: UUID,
        failure: ClientPackageEditorLoadFailure,
    ) {
        // Failed is set directly, so the snapshot written earlier stays as it was for a later
        // restore.
        if (!isCurrent(session, clientId)) return
        mutableState.value = ClientPackageEditorUiState.Failed(
            clientId = clientId,
            failure = failure,
        )
    }

    private fun handleMutationResult(
        session: Long,
        command: CreateClientPackageCommand,
        result: VelvitixTransactionResult<ClientPackageMutationCommit, ClientPackageMutationRejection>,
    ) {
        // The command's client must still be the active one under the same session.
        if (!isCurrent(session, command.input.clientId)) return
        val readyState = mutableState.value as? ClientPackageEditorUiState.Ready
            ?: return
        when (result) {
            is VelvitixTransactionResult.Committed -> {
                // A commit whose result does not match the command keeps pendingCommand and enters
                // recovery with CREATE_FAILED. A further save resubmits the same command.
                if (!result.value.matches(command, readyState.zoneId)) {
                    isRecoveringPendingCommand = true
                    publishReady(
                        readyState.copy(
                            isSaving = false,
                            isRecoveringPendingCommand = true,
                            validation = ClientPackageEditorValidation.CREATE_FAILED,
                        ),
                    )
                } else {
                    // A matching commit records the package id, which keeps the route from being
                    // dismissed until consumeSave.
                    savedPackageId = command.packageId
                    isRecoveringPendingCommand = false
                    publishReady(
                        readyState.copy(
                            isSaving = false,
                            isRecoveringPendingCommand = false,
                            validation = null,
                            savedPackageId = command.packageId,
                        ),
                    )
                }
            }
            is VelvitixTransactionResult.Failed -> {
                // A failed transaction keeps pendingCommand, so the next save retries with the
                // same ids.
                isRecoveringPendingCommand = false
                publishReady(
                    readyState.copy(
                        isSaving = false,
                        isRecoveringPendingCommand = false,
                        validation = ClientPackageEditorValidation.SAVE_FAILED,
                    ),
                )
            }
            is VelvitixTransactionResult.Rejected -> {
                when (result.reason) {
                    ClientPackageMutationRejection.ClientNotFound -> {
                        savedState.clear()
                        mutableState.value = ClientPackageEditorUiState.NotFound(
                            command.input.clientId,
                        )
                    }
                    // Archived is published only if the Ready state has a client model to show.
                    // The snapshot is cleared in either case.
                    ClientPackageMutationRejection.ClientArchived -> {
                        savedState.clear()
                        readyState.client?.let { client ->
                            mutableState.value = ClientPackageEditorUiState.Archived(client)
                        }
                    }
                    ClientPackageMutationRejection.PackageIdConflict,
                    ClientPackageMutationRejection.LedgerEntryIdConflict,
                    -> {
                        // An id conflict gets fresh ids and drops the command. The next save
                        // builds a new command from the draft.
                        rotateOperationIds()
                        publishReady(
                            readyState.copy(
                                isSaving = false,
                                isRecoveringPendingCommand = false,
                                validation = ClientPackageEditorValidation.CREATE_FAILED,
                            ),
                        )
                    }
                    else -> {
                        // Other rejections drop the command but keep the current ids for the next
                        // attempt.
                        pendingCommand = null
                        isRecoveringPendingCommand = false
                        publishReady(
                            readyState.copy(
                                isSaving = false,
                                isRecoveringPendingCommand = false,
                                validation = ClientPackageEditorValidation.CREATE_FAILED,
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Edits apply only to a Ready state that accepts input. An unchanged draft publishes nothing
     * unless the picker must close, and every applied edit clears the validation message.
     */
    private fun updateDraft(
        expectedDatePicker: ClientPackageEditorDateField? = null,
        clearDatePicker: Boolean = false,
        transform: (ClientPackageEditorDraft) -> ClientPackageEditorDraft,
    ) {
        val currentState = mutableState.value as? ClientPackageEditorUiState.Ready
            ?: return
        if (!currentState.acceptsInput) return
        if (expectedDatePicker != null && expectedDatePicker != currentState.datePickerField) {
            return
        }
        val nextDraft = transform(currentState.draft)
        if (nextDraft == currentState.draft && !clearDatePicker) return
        // A changed draft no longer matches the pending command, which may already be committed
        // under its ids. New ids keep the new content from colliding with it.
        if (nextDraft != currentState.draft && pendingCommand != null) rotateOperationIds()
        activeDraft = nextDraft
        publishReady(
            currentState.copy(
                draft = nextDraft,
                validation = null,
                datePickerField = if (clearDatePicker) null else currentState.datePickerField,
            ),
        )
    }

    /**
     * Unlike updateDraft, this does not check acceptsInput. dismissDate therefore works even while
     * saving.
     */
    private fun updateReady(
        transform: (ClientPackageEditorUiState.Ready) -> ClientPackageEditorUiState.Ready,
    ) {
        val currentState = mutableState.value as? ClientPackageEditorUiState.Ready
            ?: return
        publishReady(transform(currentState))
    }

    /**
     * Every Ready state goes through here. The mirror fields are updated before the state and the
     * snapshot, so the snapshot and later checks see the same draft, saved id and recovery flag as
     * the UI.
     */
    private fun publishReady(state: ClientPackageEditorUiState.Ready) {
        activeDraft = state.draft
        savedPackageId = state.savedPackageId
        isRecoveringPendingCommand = state.isRecoveringPendingCommand
        mutableState.value = state
        saveSnapshot()
    }

    /**
     * This discards everything tied to the old ids. It writes no snapshot itself; the caller's
     * following publishReady does.
     */
    private fun rotateOperationIds() {
        activePackageId = mutations.newPackageId()
        activeChargeEntryId = mutations.newLedgerEntryId()
        pendingCommand = null
        savedPackageId = null
        isRecoveringPendingCommand = false
    }

    /**
     * No snapshot is written until both ids and a draft exist. clientId may be null in a general
     * session with no client chosen.
     */
    private fun saveSnapshot() {
        val packageId = activePackageId ?: return
        val chargeEntryId = activeChargeEntryId ?: return
        val draft = activeDraft ?: return
        savedState.save(
            ClientPackageEditorSavedSnapshot(
                clientId = activeClientId,
                packageId = packageId,
                chargeEntryId = chargeEntryId,
                draft = draft,
                pendingCommand = pendingCommand,
                savedPackageId = savedPackageId,
                isGeneral = isGeneralSession,
            ),
        )
    }

    /**
     * This matches clearSession except that savedState keeps its snapshot and the published state
     * is left as it is. The caller can then restore the snapshot and publish the next state
     * itself.
     */
    private fun beginSession(clientId: UUID?, isGeneral: Boolean) {
        readJob?.cancel()
        saveJob?.cancel()
        readJob = null
        saveJob = null
        sessionId = Math.incrementExact(sessionId)
        isGeneralSession = isGeneral
        activeClientId = clientId
        activePackageId = null
        activeChargeEntryId = null
        activeZoneId = null
        activeToday = null
        activeDraft = null
        lastPurchasedAt = null
        lastStartsAt = null
        lastExpiresAt = null
        pendingCommand = null
        savedPackageId = null
        isRecoveringPendingCommand = false
        hasAutomaticallyRetriedPendingCommand = false
    }

    /**
     * The snapshot is cleared and Inactive is published, so a later activation starts from fresh
     * ids and a new draft.
     */
    private fun clearSession() {
        readJob?.cancel()
        saveJob?.cancel()
        readJob = null
        saveJob = null
        sessionId = Math.incrementExact(sessionId)
        isGeneralSession = false
        activeClientId = null
        activePackageId = null
        activeChargeEntryId = null
        activeZoneId = null
        activeToday = null
        activeDraft = null
        lastPurchasedAt = null
        lastStartsAt = null
        lastExpiresAt = null
        pendingCommand = null
        savedPackageId = null
        isRecoveringPendingCommand = false
        hasAutomaticallyRetriedPendingCommand = false
        savedState.clear()
        mutableState.value = ClientPackageEditorUiState.Inactive
    }

    /**
     * Recovery starts only when a pending command exists with no saved id. For example, a snapshot
     * taken mid-save restores as recovering, and showReady then resubmits it once.
     */
    private fun restoreOperation(restored: ClientPackageEditorSavedSnapshot?) {
        activePackageId = restored?.packageId ?: mutations.newPackageId()
        activeChargeEntryId = restored?.chargeEntryId ?: mutations.newLedgerEntryId()
        activeDraft = restored?.draft
        pendingCommand = restored?.pendingCommand
        savedPackageId = restored?.savedPackageId
        isRecoveringPendingCommand = restored?.pendingCommand != null && restored.savedPackageId == null
    }

    /**
     * The date is taken from the clock in the zone read at the same moment. Both are kept together
     * as the session's date context.
     */
    private fun currentDateContext(): PackageEditorDateContext {
        val zoneId = zoneIdProvider.currentZoneId()
        return PackageEditorDateContext(
            zoneId = zoneId,
            today = clock.instant().atZone(zoneId).toLocalDate(),
        )
    }

    /**
     * Both values must match. The client check also rejects a mutation result whose command
     * targets a different client.
     */
    private fun isCurrent(session: Long, clientId: UUID): Boolean {
        return session == sessionId && activeClientId == clientId
    }

    /**
     * Only empty memories are filled, from the draft's date or today. A repeated call from a retry
     * keeps the dates remembered earlier.
     */
    private fun ClientPackageEditorDraft.initializeRememberedDates(today: LocalDate) {
        if (lastPurchasedAt == null) lastPurchasedAt = purchasedAt ?: today
        if (lastStartsAt == null) lastStartsAt = startsAt ?: today
        if (lastExpiresAt == null) lastExpiresAt = expiresAt ?: today
    }

    private fun rememberDate(field: ClientPackageEditorDateField, value: LocalDate) {
        when (field) {
            ClientPackageEditorDateField.PURCHASED_AT -> {
                lastPurchasedAt = value
            }
            ClientPackageEditorDateField.STARTS_AT -> {
                lastStartsAt = value
            }
            ClientPackageEditorDateField.EXPIRES_AT -> {
                lastExpiresAt = value
            }
        }
    }

    private fun rememberedDate(field: ClientPackageEditorDateField): LocalDate? {
        return when (field) {
            ClientPackageEditorDateField.PURCHASED_AT -> lastPurchasedAt
            ClientPackageEditorDateField.STARTS_AT -> lastStartsAt
            ClientPackageEditorDateField.EXPIRES_AT -> lastExpiresAt
        }
    }
}
