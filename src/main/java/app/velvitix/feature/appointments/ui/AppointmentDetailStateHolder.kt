/*
 * Turns the appointment detail read stream into a single screen state and runs the screen's
 * writes: confirming, completing, cancelling, reopening, saving the planned package and ending a
 * series. Every coroutine captures a session counter, which is bumped on each activation and
 * teardown, and drops its result once the counter has moved. A write is stored as a pending
 * mutation and persisted through saved state before it launches. After it commits, the screen
 * waits until a fresh read matches a canonical expectation. The top-level extensions build
 * commands from pending mutations and check returned commits against them.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.data.transaction.VelvitixTransactionFailure
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.money.MoneyInputFailure
import app.velvitix.core.domain.money.MoneyInputParseResult
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.MoneyInputPolicy
import app.velvitix.core.domain.money.MoneyInputText
import app.velvitix.feature.appointments.data.AppointmentCancellationCommit
import app.velvitix.feature.appointments.data.AppointmentCancellationMutationOutcome
import app.velvitix.feature.appointments.data.AppointmentCompletionCommit
import app.velvitix.feature.appointments.data.AppointmentCompletionMutationOutcome
import app.velvitix.feature.appointments.data.AppointmentCompletionMutationRejection
import app.velvitix.feature.appointments.data.AppointmentCompletionMutator
import app.velvitix.feature.appointments.data.AppointmentConfirmationCommit
import app.velvitix.feature.appointments.data.AppointmentConfirmationMutationOutcome
import app.velvitix.feature.appointments.data.AppointmentLifecycleMutationRejection
import app.velvitix.feature.appointments.data.AppointmentLifecycleMutator
import app.velvitix.feature.appointments.data.AppointmentPlannedPackageCommit
import app.velvitix.feature.appointments.data.AppointmentPlannedPackageMutationOutcome
import app.velvitix.feature.appointments.data.AppointmentReopenCommit
import app.velvitix.feature.appointments.data.AppointmentReopenMutationOutcome
import app.velvitix.feature.appointments.data.AppointmentSchedulingMutator
import app.velvitix.feature.appointments.domain.AppointmentCancellationIntent
import app.velvitix.feature.appointments.domain.AppointmentCompletionIntent
import app.velvitix.feature.appointments.domain.AppointmentCompletionPaymentBreakdown
import app.velvitix.feature.appointments.domain.AppointmentCompletionRuleResult
import app.velvitix.feature.appointments.domain.AppointmentDetailPackageStatusChoice
import app.velvitix.feature.appointments.domain.AppointmentDetailProjection
import app.velvitix.feature.appointments.domain.CancelAppointmentCommand
import app.velvitix.feature.appointments.domain.CompleteAppointmentCommand
import app.velvitix.feature.appointments.domain.ConfirmRequestedAppointmentCommand
import app.velvitix.feature.appointments.domain.ExpectedAppointmentPackageUsage
import app.velvitix.feature.appointments.domain.ReopenAppointmentCommand
import app.velvitix.feature.appointments.domain.SetAppointmentPlannedPackageCommand
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Keeps the state of one appointment detail session at a time. Every public entry point inspects
 * the current state first and returns without effect when the action is not available, so the
 * screen may call them at any moment. Only activate, requestDismiss and deactivate switch or end
 * the session.
 */
internal class AppointmentDetailStateHolder(
    private val readPresenter: AppointmentDetailReadPresenter,
    private val retryCoordinator: AppointmentDetailReadRetryCoordinator,
    private val completionMutations: AppointmentCompletionMutator,
    private val lifecycleMutations: AppointmentLifecycleMutator,
    private val seriesMutations: AppointmentSchedulingMutator,
    private val coroutineScope: CoroutineScope,
    private val savedState: AppointmentDetailSavedState = EmptyAppointmentDetailSavedState,
) {
    /**
     * Starts as Inactive. Ready values go through publish, so the saved snapshot follows them.
     * Loading, LoadFailed and Inactive are assigned directly, and that assignment leaves the saved
     * snapshot as it was.
     */
    private val mutableState = MutableStateFlow<AppointmentDetailUiState>(AppointmentDetailUiState.Inactive)
    val state: StateFlow<AppointmentDetailUiState> = mutableState.asStateFlow()

    /**
     * Appointment of the current session, or null after clearSession. Navigation consumption,
     * dismissal, mutation launch and publish all check it. Publish skips saving when it is null.
     */
    private var activeAppointmentId: UUID? = null
    /**
     * Bumped with Math.incrementExact by beginSession and clearSession, so it throws
     * ArithmeticException rather than wrapping on overflow. Coroutines capture the value at launch
     * and compare it again before touching state, which drops results of an abandoned session.
     */
    private var sessionId = 0L
    /**
     * The three jobs are cancelled and nulled together when a session begins or ends. readJob
     * collects the presenter's read stream. mutationJob runs either a pending mutation or the
     * end-series call, and while it is active no second one starts. retryJob runs
     * retryCommittedRefresh.
     */
    private var readJob: Job? = null
    private var mutationJob: Job? = null
    private var retryJob: Job? = null
    /**
     * The write that is running, failed but retryable, or restored for replay. publish persists
     * it, and matchesPending compares it by equality to drop stale results. After a successful
     * reopen it is kept until the edit navigation is consumed.
     */
    private var pendingMutation: AppointmentDetailPendingMutation? = null
    /**
     * True only between a restore that found a pending mutation and the first fresh projection
     * that replays it. While it is true, requestDismiss refuses, and a not-found read discards the
     * restored mutation together with its saved snapshot.
     */
    private var shouldReplayRestoredMutation = false
    /**
     * Set by awaitCanonical once a commit has passed its checks. While it is set, the operation
     * stays AWAITING_REFRESH until a fresh read matches it, and read failures become
     * REFRESH_FAILED instead of a load error.
     */
    private var committedExpectation: AppointmentDetailCanonicalExpectation? = null
    /**
     * Overlay taken from the saved snapshot. showProjection uses it only while the state is not
     * yet Ready and resets it on every call, so it applies at most once per activation.
     */
    private var restoredOverlay: AppointmentDetailOverlay = AppointmentDetailOverlay.None
    /**
     * Remembers a failed or not-found read that arrived while a mutation was still running and had
     * no expectation yet. awaitCanonical then reports REFRESH_FAILED at once if the commit does
     * not already match the content on screen. Any fresh projection resets it.
     */
    private var terminalReadFailureWhileMutationPending = false
    /**
     * Appointment whose series end is in flight or has committed. A not-found read for it is taken
     * as the appointment having gone with the series, so it becomes a Dismiss effect rather than a
     * load failure.
     */
    private var endingSeriesAppointmentId: UUID? = null

    /**
     * Starts or restarts a session. A repeat call for the same appointment while the read
     * collector is alive does nothing; any other call tears down the previous session first.
     * Restoring must follow beginSession, because beginSession resets restoredOverlay,
     * pendingMutation and the replay flag. A restored mutation is not launched here; it waits for
     * the first fresh projection in showProjection.
     */
    fun activate(appointmentId: UUID) {
        if (activeAppointmentId == appointmentId && readJob?.isActive == true) return
        beginSession(appointmentId)
        val restored = savedState.restore(appointmentId)
        restoredOverlay = restored?.overlay ?: AppointmentDetailOverlay.None
        pendingMutation = restored?.pendingMutation
        shouldReplayRestoredMutation = pendingMutation != null
        mutableState.value = AppointmentDetailUiState.Loading(appointmentId)
        readPresenter.activateAppointmentDetail(appointmentId)
        // Captured after beginSession has bumped the counter, so the collector's events are
        // checked against this session and ignored once another session begins.
        val currentSession = sessionId
        readJob = coroutineScope.launch {
            readPresenter.appointmentDetailReadState.collect { publicState ->
                handleReadState(currentSession, appointmentId, publicState)
            }
        }
    }

    /**
     * Asks the presenter for another read. For a LoadFailed state of the active appointment it
     * switches back to Loading first. For a stale Ready state it only retries. Inactive and
     * Loading are left alone.
     */
    fun retryLoad() {
        val appointmentId = activeAppointmentId ?: return
        when (val current = mutableState.value) {
            is AppointmentDetailUiState.LoadFailed -> {
                if (current.appointmentId == appointmentId) {
                    mutableState.value = AppointmentDetailUiState.Loading(appointmentId)
                    readPresenter.retryAppointmentDetail()
                }
            }

            is AppointmentDetailUiState.Ready -> {
                // REFRESH_FAILED belongs to retryCommittedRefresh, which awaits the result and
                // re-checks the committed expectation. A fresh Ready needs no retry.
                if (!current.isReadFresh && current.operation != AppointmentDetailOperation.REFRESH_FAILED) {
                    readPresenter.retryAppointmentDetail()
                }
            }

            AppointmentDetailUiState.Inactive,
            is AppointmentDetailUiState.Loading,
                -> Unit
        }
    }

    /**
     * The when has no else. An appointment that can be edited directly gets the edit navigation,
     * and one that is closed but reopenable gets the reopen confirmation; otherwise nothing is
     * published. Example: a completed appointment with canOpenClosedAppointmentForEditing true
     * shows ReopenConfirmation, and editing starts only after confirmReopen's commit is seen in a
     * fresh read.
     */
    fun requestEdit() {
        val current = actionableReady() ?: return
        when {
            current.content.actions.canEditOpenAppointment -> publish(
                current.copy(
                    navigationEffect = AppointmentDetailNavigationEffect.EditAppointment(current.appointmentId)
                )
            )

            current.content.actions.canOpenClosedAppointmentForEditing -> publish(
                current.copy(overlay = AppointmentDetailOverlay.ReopenConfirmation)
            )
        }
    }

    /**
     * Only closed appointments can be repeated; for an open one this call is a no-op.
     */
    fun requestRepeat() {
        val current = actionableReady() ?: return
        if (current.content.appointment.status.isClosed) {
            publish(
                current.copy(
                    navigationEffect = AppointmentDetailNavigationEffect.RepeatAppointment(
                        appointmentId = current.appointmentId,
                        clientId = current.content.client.id,
                    )
                )
            )
        }
    }

    /**
     * Requires both the permission and a removal preview, the same condition validFor applies when
     * content changes, so the next projection does not immediately drop the overlay again.
     */
    fun openEndSeriesConfirmation() {
        val current = actionableReady() ?: return
        if (current.content.actions.canEndSeries && current.content.seriesRemovalPreview != null) {
            publish(current.copy(overlay = AppointmentDetailOverlay.SeriesEndConfirmation))
        }
    }

    /**
     * Runs the series end outside the pending-mutation machinery. Nothing is persisted for replay,
     * and a failure is only reported; it cannot be retried through retryMutation. On success it
     * publishes a Dismiss effect instead of waiting for a matching read.
     */
    fun confirmEndSeries() {
        val current = readyWithOverlay(AppointmentDetailOverlay.SeriesEndConfirmation) ?: return
        if (!current.content.actions.canEndSeries) return
        val appointmentId = current.content.appointment.id
        // Guards against a job that is still running even though the state reads as idle.
        if (mutationJob?.isActive == true) return
        publish(
            current.copy(
                operation = AppointmentDetailOperation.ENDING_SERIES,
                overlay = AppointmentDetailOverlay.None,
            )
        )
        // Set before launching because a not-found read may arrive before endSeries returns, and
        // that read must dismiss the screen instead of showing a load failure.
        endingSeriesAppointmentId = appointmentId
        val currentSession = sessionId
        mutationJob = coroutineScope.launch {
            // CancellationException is rethrown so that cancelling the session cancels the
            // coroutine instead of reporting a series failure. Any other exception shows
            // SERIES_ACTION_FAILED without a read refresh.
            val result = try {
                seriesMutations.endSeries(appointmentId)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                endingSeriesAppointmentId = null
                showMutationFailure(
                    currentSession,
                    AppointmentDetailMutationFailure.SERIES_ACTION_FAILED,
                    keepPending = false,
                    triggerReadRefresh = false,
                )
                return@launch
            }
            // Drops the result if the session changed while endSeries was suspended; the new
            // session has already reset endingSeriesAppointmentId.
            if (currentSession != sessionId) return@launch
            // Only Committed dismisses. Failed and Rejected are treated alike: both clear the
            // marker, so a later not-found read is shown as a load failure again.
            when (result) {
                is VelvitixTransactionResult.Committed -> {
                    dismissEndedSeries(currentSession, appointmentId)
                }

                is VelvitixTransactionResult.Failed,
                is VelvitixTransactionResult.Rejected,
                    -> {
                        endingSeriesAppointmentId = null
                        showMutationFailure(
                            currentSession,
                            AppointmentDetailMutationFailure.SERIES_ACTION_FAILED,
                            keepPending = false,
                            triggerReadRefresh = false,
                        )
                    }
            }
        }
    }

    /**
     * Goes through updateReady, so nothing happens if the session is stale or the state is no
     * longer Ready. It is reached from the committed end-series result and from a not-found read
     * for the ending appointment, whichever comes first.
     */
    private fun dismissEndedSeries(expectedSession: Long, appointmentId: UUID) {
        updateReady(expectedSession) { ready ->
            ready.copy(
                operation = AppointmentDetailOperation.IDLE,
                navigationEffect = AppointmentDetailNavigationEffect.Dismiss(appointmentId),
            )
        }
    }

    /**
     * Publishes only a navigation effect; no write starts here.
     */
    fun requestExtendSeries() {
        val current = actionableReady() ?: return
        if (current.content.actions.canExtendSeries) {
            publish(
                current.copy(
                    navigationEffect = AppointmentDetailNavigationEffect.ExtendSeries(
                        current.appointmentId,
                    ),
                )
            )
        }
    }

    /**
     * Returns true only when the effect on screen belongs to the given appointment in the current
     * session. A screen consuming an effect after a switch therefore cannot clear the new
     * session's effect. Consuming clears navigationEffect through publish, which also unblocks
     * beginMutation, since it refuses while an effect is pending.
     */
    fun consumeNavigationEffect(appointmentId: UUID): Boolean {
        if (activeAppointmentId != appointmentId) return false
        val current = mutableState.value as? AppointmentDetailUiState.Ready ?: return false
        val effect = current.navigationEffect ?: return false
        val matches = when (effect) {
            is AppointmentDetailNavigationEffect.EditAppointment -> effect.appointmentId == appointmentId
            is AppointmentDetailNavigationEffect.RepeatAppointment -> effect.appointmentId == appointmentId
            is AppointmentDetailNavigationEffect.ExtendSeries -> effect.appointmentId == appointmentId
            is AppointmentDetailNavigationEffect.Dismiss -> effect.appointmentId == appointmentId
        }
        if (!matches) return false
        when (effect) {
            is AppointmentDetailNavigationEffect.EditAppointment -> {
                // A Reopen stays pending after its commit so that a restored session can reissue
                // the edit navigation. Consuming that navigation is what finally drops it, and
                // publish below then clears the saved snapshot if no overlay remains.
                if (pendingMutation is AppointmentDetailPendingMutation.Reopen) {
                    pendingMutation = null
                    committedExpectation = null
                    shouldReplayRestoredMutation = false
                }
            }

            is AppointmentDetailNavigationEffect.RepeatAppointment,
            is AppointmentDetailNavigationEffect.ExtendSeries,
            is AppointmentDetailNavigationEffect.Dismiss,
                -> Unit
        }
        publish(current.copy(navigationEffect = null))
        return true
    }

    /**
     * Only a REQUESTED appointment can be confirmed. Its updatedAt goes into the mutation and
     * reaches the command as expectedAppointmentUpdatedAt.
     */
    fun confirmRequested() {
        val current = actionableReady() ?: return
        val appointment = current.content.appointment
        if (!current.content.actions.canConfirm || appointment.status != AppointmentStatus.REQUESTED) {
            return
        }
        beginMutation(
            AppointmentDetailPendingMutation.ConfirmRequested(
                appointmentId = current.appointmentId,
                expectedUpdatedAt = appointment.updatedAt,
            )
        )
    }

    /**
     * Opens the checkout draft with a preselected option: WRITE_OFF_PACKAGE when the content
     * offers a package write-off, PAID_NOW otherwise. The price text starts from the stored price
     * via MoneyInputText.rubles. A package is preselected only for write-off, preferring
     * defaultWriteOffPackageId over the first available package. Example: no default and packages
     * [P1, P2] selects P1. No packages leaves it null, which submitCompletion reports as
     * PACKAGE_REQUIRED.
     */
    fun openCompletionCheckout() {
        val current = actionableReady() ?: return
        if (!current.content.actions.canComplete) return
        val option = if (current.content.completionPackageChoice == AppointmentDetailPackageStatusChoice.OFFER_WRITE_OFF) {
            AppointmentCompletionOption.WRITE_OFF_PACKAGE
        } else {
            AppointmentCompletionOption.PAID_NOW
        }
        val defaultPackage = if (option == AppointmentCompletionOption.WRITE_OFF_PACKAGE) {
            current.content.defaultWriteOffPackageId
                ?: current.content.availablePackages.firstOrNull()?.clientPackage?.id
        } else {
            null
        }
        publish(
            current.copy(
                overlay = AppointmentDetailOverlay.CompletionCheckout(
                    AppointmentCompletionDraft(
                        option = option,
                        priceText = MoneyInputText.rubles(current.content.appointment.priceMinor),
                        selectedPackageId = defaultPackage,
                    )
                )
            )
        )
    }

    /**
     * Switching to WRITE_OFF_PACKAGE is refused unless a write-off is offered. When switching to
     * it, the package chosen earlier is kept if it is still available, else the default is used,
     * else the first package. Switching away leaves the selection as it is, so coming back
     * restores it. Every change clears the validation message.
     */
    fun selectCompletionOption(option: AppointmentCompletionOption) {
        val current = completionCheckoutReady() ?: return
        if (
            option == AppointmentCompletionOption.WRITE_OFF_PACKAGE &&
            current.content.completionPackageChoice !=
            AppointmentDetailPackageStatusChoice.OFFER_WRITE_OFF
        ) {
            return
        }
        // The cast holds because completionCheckoutReady only returns a state whose overlay is
        // CompletionCheckout.
        val overlay = current.overlay as AppointmentDetailOverlay.CompletionCheckout
        val selectedPackageId = if (
            option == AppointmentCompletionOption.WRITE_OFF_PACKAGE
        ) {
            overlay.draft.selectedPackageId
                ?.takeIf { it in current.availablePackageIds }
                ?: current.content.defaultWriteOffPackageId
                ?: current.content.availablePackages.firstOrNull()?.clientPackage?.id
        } else {
            overlay.draft.selectedPackageId
        }
        publish(
            current.copy(
                overlay = AppointmentDetailOverlay.CompletionCheckout(
                    overlay.draft.copy(option = option, selectedPackageId = selectedPackageId, validation = null)
                )
            )
        )
    }

    fun updateCompletionPrice(value: String) {
        // Input longer than MAX_COMPLETION_PRICE_CHARACTERS is ignored as a whole, not truncated,
        // so the field keeps its previous text. This check runs before the state check. The text
        // is stored as typed and parsed only on submit.
        if (value.length > MAX_COMPLETION_PRICE_CHARACTERS) return
        val current = completionCheckoutReady() ?: return
        val overlay = current.overlay as AppointmentDetailOverlay.CompletionCheckout
        publish(
            current.copy(
                overlay = AppointmentDetailOverlay.CompletionCheckout(
                    overlay.draft.copy(priceText = value, validation = null)
                )
            )
        )
    }

    /**
     * Only the write-off option uses this. A package outside the available set, or any pick while
     * another option is active, is ignored without feedback.
     */
    fun selectCompletionPackage(packageId: UUID) {
        val current = completionCheckoutReady() ?: return
        val overlay = current.overlay as AppointmentDetailOverlay.CompletionCheckout
        if (
            overlay.draft.option == AppointmentCompletionOption.WRITE_OFF_PACKAGE &&
            packageId in current.availablePackageIds
        ) {
            publish(
                current.copy(
                    overlay = AppointmentDetailOverlay.CompletionCheckout(
                        overlay.draft.copy(selectedPackageId = packageId, validation = null)
                    )
                )
            )
        }
    }

    /**
     * Turns the draft into a Complete pending mutation and starts it. All ids for the write are
     * generated here and stored in the mutation, so a retry or restored replay sends the same ids,
     * and completionExpectationOrNull can match them against the commit. A validation problem is
     * published on the draft and stops the submit before any write.
     */
    fun submitCompletion() {
        val current = completionCheckoutReady() ?: return
        val overlay = current.overlay as AppointmentDetailOverlay.CompletionCheckout
        val appointment = current.content.appointment
        // Completion also requires a CONFIRMED appointment. The checkout may have been opened
        // against older content, so both conditions are checked again at submit.
        if (!current.content.actions.canComplete || appointment.status != AppointmentStatus.CONFIRMED) {
            return
        }
        val mutation = when (overlay.draft.option) {
            AppointmentCompletionOption.PAID_NOW,
            AppointmentCompletionOption.PAY_LATER,
                -> {
                    // Under the POSITIVE policy, parse failures map to two messages: EMPTY becomes
                    // AMOUNT_REQUIRED, and every other reason becomes INVALID_AMOUNT.
                    val parsed = MoneyInputParser.parseRublesMinorResult(
                        overlay.draft.priceText,
                        MoneyInputPolicy.POSITIVE,
                    )
                    when (parsed) {
                        is MoneyInputParseResult.Failure -> {
                            showCompletionValidation(
                                current,
                                if (parsed.reason == MoneyInputFailure.EMPTY) {
                                    AppointmentCompletionValidation.AMOUNT_REQUIRED
                                } else {
                                    AppointmentCompletionValidation.INVALID_AMOUNT
                                },
                            )
                            return
                        }

                        is MoneyInputParseResult.Success -> {
                            // PAID_NOW needs a charge and a payment entry, so a second id distinct
                            // from the charge id is drawn; PAY_LATER records only the charge. If
                            // eight draws all repeat the charge id, the submit fails with
                            // STATUS_SAVE_FAILED before any write, and the failure dialog replaces
                            // the checkout.
                            val ledgerEntryId = completionMutations.newLedgerEntryId()
                            val paymentId = if (overlay.draft.option == AppointmentCompletionOption.PAID_NOW) {
                                newDistinctId(
                                    ledgerEntryId,
                                    completionMutations::newLedgerEntryId,
                                ) ?: run {
                                    showMutationFailure(
                                        AppointmentDetailMutationFailure.STATUS_SAVE_FAILED,
                                        keepPending = false,
                                    )
                                    return
                                }
                            } else {
                                null
                            }
                            // The source-local balance seen on screen is sent as an expectation. A
                            // SourceLocalBalanceChanged rejection maps to APPOINTMENT_CHANGED with
                            // a read refresh.
                            AppointmentDetailPendingMutation.Complete(
                                appointmentId = appointment.id,
                                expectedUpdatedAt = appointment.updatedAt,
                                option = overlay.draft.option,
                                closingPriceMinor = parsed.amountMinor,
                                expectedSourceLocalBalanceMinor = current.content.payment.sourceLocalBalanceMinor,
                                packageId = null,
                                usageId = null,
                                chargeEntryId = ledgerEntryId,
                                paymentEntryId = paymentId,
                            )
                        }
                    }
                }

            AppointmentCompletionOption.WRITE_OFF_PACKAGE -> {
                // Checked again because the content may have changed after the option was picked.
                // The selected package must also still be in the available set; otherwise
                // PACKAGE_REQUIRED is shown instead of writing against a package no longer
                // offered.
                if (
                    current.content.completionPackageChoice !=
                    AppointmentDetailPackageStatusChoice.OFFER_WRITE_OFF
                ) {
                    showCompletionValidation(
                        current,
                        AppointmentCompletionValidation.PACKAGE_REQUIRED,
                    )
                    return
                }
                val selectedPackageId = overlay.draft.selectedPackageId
                    ?.takeIf { it in current.availablePackageIds }
                if (selectedPackageId == null) {
                    showCompletionValidation(
                        current,
                        AppointmentCompletionValidation.PACKAGE_REQUIRED,
                    )
                    return
                }
                AppointmentDetailPendingMutation.Complete(
                    appointmentId = appointment.id,
                    expectedUpdatedAt = appointment.updatedAt,
                    option = AppointmentCompletionOption.WRITE_OFF_PACKAGE,
                    closingPriceMinor = null,
                    expectedSourceLocalBalanceMinor = null,
                    packageId = selectedPackageId,
                    usageId = completionMutations.newPackageUsageId(),
                    chargeEntryId = null,
                    paymentEntryId = null,
                )
            }

            // NO_CHARGE carries no price, package or ledger ids, and its commit is accepted only
            // if none of them were written.
            AppointmentCompletionOption.NO_CHARGE -> AppointmentDetailPendingMutation.Complete(
                appointmentId = appointment.id,
                expectedUpdatedAt = appointment.updatedAt,
                option = AppointmentCompletionOption.NO_CHARGE,
                closingPriceMinor = null,
                expectedSourceLocalBalanceMinor = null,
                packageId = null,
                usageId = null,
                chargeEntryId = null,
                paymentEntryId = null,
            )
        }
        // beginMutation can still refuse, for example while a navigation effect is pending. In
        // that case the checkout stays open with its draft.
        beginMutation(mutation)
    }

    /**
     * Only opens the dialog; the package handling is decided when confirmCancellation is called.
     */
    fun openCancellationConfirmation() {
        val current = actionableReady() ?: return
        if (current.content.actions.canCancel) {
            publish(current.copy(overlay = AppointmentDetailOverlay.CancellationConfirmation))
        }
    }

    /**
     * Checks the chosen option against the content's cancellationPackageChoice and returns
     * silently on any mismatch. SIMPLE_STATUS accepts only a plain cancellation.
     * RESOLVE_EXISTING_USAGE needs a linked usage and reuses its package and id, whether the unit
     * is kept or returned. OFFER_WRITE_OFF allows a plain cancellation or a new write-off.
     * Example: OFFER_WRITE_OFF with KEEP_PACKAGE_WRITE_OFF, no packageId and an available default
     * D writes off D under a freshly generated usage id.
     */
    fun confirmCancellation(
        option: AppointmentCancellationOption,
        packageId: UUID? = null,
    ) {
        val current = readyWithOverlay(AppointmentDetailOverlay.CancellationConfirmation) ?: return
        val appointment = current.content.appointment
        if (!current.content.actions.canCancel || appointment.status.isClosed) return
        val usage = current.content.linkedUsage
        // Declared without values. Each branch of the when below either assigns both or returns,
        // and the compiler enforces this before they are used.
        val writeOffPackageId: UUID?
        val usageId: UUID?
        when (current.content.cancellationPackageChoice) {
            AppointmentDetailPackageStatusChoice.SIMPLE_STATUS -> {
                if (option != AppointmentCancellationOption.WITHOUT_PACKAGE_WRITE_OFF) return
                writeOffPackageId = null
                usageId = null
            }

            AppointmentDetailPackageStatusChoice.RESOLVE_EXISTING_USAGE -> {
                // When a usage already exists, the plain option is refused, so the caller must
                // choose between keeping and returning that unit. A missing usage also refuses.
                if (
                    option == AppointmentCancellationOption.WITHOUT_PACKAGE_WRITE_OFF ||
                    usage == null
                ) {
                    return
                }
                writeOffPackageId = usage.packageId
                usageId = usage.id
            }

            AppointmentDetailPackageStatusChoice.OFFER_WRITE_OFF -> when (option) {
                AppointmentCancellationOption.WITHOUT_PACKAGE_WRITE_OFF -> {
                    writeOffPackageId = null
                    usageId = null
                }

                AppointmentCancellationOption.KEEP_PACKAGE_WRITE_OFF -> {
                    val candidatePackageId = packageId
                        ?: current.content.defaultWriteOffPackageId
                    // An explicit packageId wins over the default, but either one must be in the
                    // available set. A new usage id is generated because this write-off creates
                    // the usage.
                    if (candidatePackageId == null || candidatePackageId !in current.availablePackageIds) return
                    writeOffPackageId = candidatePackageId
                    usageId = lifecycleMutations.newPackageUsageId()
                }

                AppointmentCancellationOption.RETURN_PACKAGE_UNIT -> {
                    // Returning a package unit is not offered when no usage exists yet.
                    return
                }
            }
        }
        // The status seen on screen becomes expectedStatus in cancellationCommand, next to the
        // expected updatedAt.
        beginMutation(
            AppointmentDetailPendingMutation.Cancel(
                appointmentId = appointment.id,
                expectedUpdatedAt = appointment.updatedAt,
                expectedStatus = appointment.status,
                kind = option,
                packageId = writeOffPackageId,
                usageId = usageId,
            )
        )
    }

    /**
     * Reopens a closed appointment for editing. The linked usage, its package and the active
     * charge are recorded as expectations. Two ledger ids are generated: one for reversing the
     * active charge and one for the reopened entry. The reversal id is sent even with no active
     * charge; reopenExpectationOrNull then requires that no reversal was written.
     */
    fun confirmReopen() {
        val current = readyWithOverlay(AppointmentDetailOverlay.ReopenConfirmation) ?: return
        val appointment = current.content.appointment
        if (!current.content.actions.canOpenClosedAppointmentForEditing || !appointment.status.isClosed) {
            return
        }
        // Reopen ids are fixed before launch. A failure to produce a distinct reopened-entry id
        // ends the attempt before any write.
        val ledgerEntryId = lifecycleMutations.newLedgerEntryId()
        val paymentId = newDistinctId(
            ledgerEntryId,
            lifecycleMutations::newLedgerEntryId,
        ) ?: run {
            showMutationFailure(
                AppointmentDetailMutationFailure.STATUS_SAVE_FAILED,
                keepPending = false,
            )
            return
        }
        // With no linked usage, expectedPackageId and expectedUsageId are both null, and
        // reopenCommand then sends no expected usage.
        val usage = current.content.linkedUsage
        beginMutation(
            AppointmentDetailPendingMutation.Reopen(
                appointmentId = appointment.id,
                expectedUpdatedAt = appointment.updatedAt,
                expectedStatus = appointment.status,
                expectedPackageId = usage?.packageId,
                expectedUsageId = usage?.id,
                expectedActiveChargeId = current.content.payment.activeAppointmentChargeId,
                chargeReversalEntryId = ledgerEntryId,
                reopenedEntryId = paymentId,
            )
        )
    }

    /**
     * The current planned package is preselected only while it is still available; otherwise the
     * picker opens with no selection.
     */
    fun openPackagePlanPicker() {
        val current = actionableReady() ?: return
        if (!current.content.actions.canEditPackagePlan) return
        val selected = current.content.plannedPackage?.clientPackage?.id
            ?.takeIf { it in current.availablePackageIds }
        publish(current.copy(overlay = AppointmentDetailOverlay.PackagePlanPicker(selected)))
    }

    /**
     * Checks its preconditions inline instead of using actionableReady, and accepts null, the same
     * value removePackagePlan saves. It only changes the picker's selection; the permission check
     * waits for savePackagePlan.
     */
    fun selectPackagePlan(packageId: UUID?) {
        val current = mutableState.value as? AppointmentDetailUiState.Ready ?: return
        if (
            current.operation != AppointmentDetailOperation.IDLE ||
            !current.isReadFresh ||
            current.overlay !is AppointmentDetailOverlay.PackagePlanPicker ||
            packageId != null && packageId !in current.availablePackageIds
        ) {
            return
        }
        publish(current.copy(overlay = AppointmentDetailOverlay.PackagePlanPicker(packageId)))
    }

    /**
     * Saving the package that is already planned closes the picker without a write, but only when
     * no usage is linked. Example: planned P, no usage, selection P closes the picker. Planned P,
     * usage U, selection P starts a SavePackagePlan with expectedUsageId U.
     */
    fun savePackagePlan() {
        val current = mutableState.value as? AppointmentDetailUiState.Ready ?: return
        val picker = current.overlay as? AppointmentDetailOverlay.PackagePlanPicker ?: return
        val selectedPackageId = picker.selectedPackageId
        if (
            current.operation != AppointmentDetailOperation.IDLE ||
            !current.isReadFresh ||
            !current.content.actions.canEditPackagePlan ||
            selectedPackageId != null &&
            selectedPackageId !in current.availablePackageIds
        ) {
            return
        }
        val appointment = current.content.appointment
        val usage = current.content.linkedUsage
        if (
            appointment.plannedPackageId == selectedPackageId &&
            usage == null
        ) {
            publish(current.copy(overlay = AppointmentDetailOverlay.None))
            return
        }
        beginMutation(current.packagePlanMutation(selectedPackageId))
    }

    /**
     * Removal is a package-plan save with null. With neither a planned package nor a linked usage
     * there is nothing to remove, and the call is ignored.
     */
    fun removePackagePlan() {
        val current = actionableReady() ?: return
        if (
            !current.content.actions.canEditPackagePlan ||
            current.content.appointment.plannedPackageId == null &&
            current.content.linkedUsage == null
        ) {
            return
        }
        beginMutation(current.packagePlanMutation(null))
    }

    /**
     * Works only while idle. Closing a failure dialog abandons the pending mutation, so a write
     * kept for retry is forgotten and publish clears its snapshot. Closing any other overlay
     * leaves pendingMutation alone.
     */
    fun dismissOverlay() {
        val current = mutableState.value as? AppointmentDetailUiState.Ready ?: return
        if (current.operation != AppointmentDetailOperation.IDLE) return
        if (current.overlay is AppointmentDetailOverlay.MutationFailure) {
            pendingMutation = null
            committedExpectation = null
            shouldReplayRestoredMutation = false
        }
        publish(current.copy(overlay = AppointmentDetailOverlay.None))
    }

    /**
     * Relaunches the same pending mutation, with the same ids, from a failure dialog. Only
     * failures shown with keepPending true leave a mutation to retry; the others cleared it.
     * Unlike beginMutation, it does not require fresh content.
     */
    fun retryMutation() {
        val current = mutableState.value as? AppointmentDetailUiState.Ready ?: return
        val mutation = pendingMutation ?: return
        if (
            current.overlay !is AppointmentDetailOverlay.MutationFailure ||
            current.operation != AppointmentDetailOperation.IDLE ||
            mutationJob?.isActive == true
        ) {
            return
        }
        publish(
            current.copy(
                operation = mutation.operation,
                overlay = AppointmentDetailOverlay.None,
            )
        )
        launchMutation(mutation)
    }

    /**
     * Retries the read after a commit whose canonical state could not be confirmed. It waits for
     * the coordinator's single result instead of the read stream. A Ready result is projected as
     * fresh, which runs completeIfCanonical; if the expectation is still set afterwards, the fresh
     * content did not match, and REFRESH_FAILED is shown again.
     */
    fun retryCommittedRefresh() {
        val appointmentId = activeAppointmentId ?: return
        val current = mutableState.value as? AppointmentDetailUiState.Ready ?: return
        if (
            current.operation != AppointmentDetailOperation.REFRESH_FAILED ||
            committedExpectation == null ||
            retryJob?.isActive == true
        ) {
            return
        }
        publish(current.copy(operation = AppointmentDetailOperation.AWAITING_REFRESH))
        val currentSession = sessionId
        retryJob = coroutineScope.launch {
            when (val result = retryCoordinator.retryAppointmentDetailAndAwaitResult(appointmentId)) {
                is AppointmentDetailReadRetryResult.Ready -> {
                    // Drops the result if the session or appointment changed while the retry was
                    // suspended, or if the coordinator answered for another appointment.
                    if (!isCurrent(currentSession, appointmentId)) return@launch
                    if (result.content.appointment.id != appointmentId) return@launch
                    showProjection(result.content, isFresh = true)
                    if (committedExpectation != null) {
                        showRefreshFailed(currentSession)
                    }
                }

                // showRefreshFailed checks the session itself, so a failure that comes back after
                // a session change is dropped there.
                AppointmentDetailReadRetryResult.Failed,
                AppointmentDetailReadRetryResult.NotFound,
                    -> showRefreshFailed(currentSession)
            }
        }
    }

    /**
     * Returns false and keeps the session while a restored write still awaits replay or while the
     * Ready state disallows dismissal. Otherwise it ends the session, which clears the saved
     * snapshot, and returns true.
     */
    fun requestDismiss(appointmentId: UUID): Boolean {
        if (activeAppointmentId != appointmentId) return false
        if (shouldReplayRestoredMutation) return false
        val state = mutableState.value
        if (state is AppointmentDetailUiState.Ready && !state.dismissAllowed) return false
        clearSession()
        return true
    }

    /**
     * Unlike requestDismiss, this ends the matching session unconditionally, including any
     * restored or running mutation and the saved snapshot. Calls for another appointment are
     * ignored.
     */
    fun deactivate(appointmentId: UUID) {
        if (activeAppointmentId != appointmentId) return
        clearSession()
    }

    /**
     * Common start for every user-initiated write. It refuses on stale content, a running
     * operation, an unconsumed navigation effect or a live mutation job. pendingMutation is
     * assigned before publish, so the snapshot that publish saves already holds the mutation when
     * the write starts, and a later activate that restores it can replay it.
     */
    private fun beginMutation(mutation: AppointmentDetailPendingMutation) {
        val current = mutableState.value as? AppointmentDetailUiState.Ready ?: return
        if (
            !current.isReadFresh ||
            current.operation != AppointmentDetailOperation.IDLE ||
            current.navigationEffect != null ||
            mutationJob?.isActive == true
        ) {
            return
        }
        pendingMutation = mutation
        committedExpectation = null
        shouldReplayRestoredMutation = false
        // A terminal-read marker left from an earlier write must not reach this write's
        // awaitCanonical.
        terminalReadFailureWhileMutationPending = false
        publish(
            current.copy(
                operation = mutation.operation,
                overlay = AppointmentDetailOverlay.None,
            )
        )
        launchMutation(mutation)
    }

    /**
     * Ignores a mutation for another appointment, and any second launch while a job is active. The
     * session captured here is the one the result handlers compare against.
     */
    private fun launchMutation(mutation: AppointmentDetailPendingMutation) {
        val appointmentId = activeAppointmentId ?: return
        if (mutation.appointmentId != appointmentId || mutationJob?.isActive == true) return
        val currentSession = sessionId
        mutationJob = coroutineScope.launch {
            launchMutation(mutation, currentSession)
        }
    }

    /**
     * Dispatches on the mutation type, builds its command and passes the transaction result to the
     * matching handler. Anything thrown other than cancellation, including requireNotNull failures
     * from the command getters, becomes the mutation's storage failure with keepPending true, so
     * the same write can be retried.
     */
    private suspend fun launchMutation(
        pending: AppointmentDetailPendingMutation,
        session: Long,
    ) {
        try {
            when (pending) {
                is AppointmentDetailPendingMutation.ConfirmRequested -> {
                    val command = pending.confirmationCommand
                    handleConfirmationResult(
                        session = session,
                        mutation = pending,
                        result = lifecycleMutations.confirmRequested(command),
                    )
                }
                is AppointmentDetailPendingMutation.Complete -> {
                    val command = pending.completionCommand
                    handleCompletionResult(
                        session = session,
                        mutation = pending,
                        result = completionMutations.complete(command),
                    )
                }
                is AppointmentDetailPendingMutation.Cancel -> {
                    val command = pending.cancellationCommand
                    handleCancellationResult(
                        session = session,
                        mutation = pending,
                        result = lifecycleMutations.cancel(command),
                    )
                }
                is AppointmentDetailPendingMutation.Reopen -> {
                    val command = pending.reopenCommand
                    handleReopenResult(session, pending, lifecycleMutations.reopen(command))
                }
                is AppointmentDetailPendingMutation.SavePackagePlan -> {
                    val command = pending.packagePlanCommand
                    val result = lifecycleMutations.setPlannedPackage(command)
                    handlePackagePlanResult(session, pending, result)
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the job on a session change stops it quietly instead of
            // showing a failure.
            throw error
        } catch (_: Exception) {
            showMutationFailure(
                session = session,
                failure = pending.storageFailure,
                keepPending = true,
                triggerReadRefresh = false,
            )
        }
    }

    /**
     * matchesPending drops the result if the session changed or pendingMutation was replaced or
     * cleared meanwhile. A commit counts only when its outcome is CONFIRMED or ALREADY_CONFIRMED
     * and the returned appointment is this one, now CONFIRMED. Any other commit is reported as
     * INVALID_STORED_DATA without refreshing the read.
     */
    private fun handleConfirmationResult(
        session: Long,
        mutation: AppointmentDetailPendingMutation.ConfirmRequested,
        result: VelvitixTransactionResult<AppointmentConfirmationCommit, AppointmentLifecycleMutationRejection>,
    ) {
        if (!matchesPending(session, mutation)) return
        when (result) {
            is VelvitixTransactionResult.Committed -> {
                val commit = result.value
                val valid = commit.outcome in setOf(
                    AppointmentConfirmationMutationOutcome.CONFIRMED,
                    AppointmentConfirmationMutationOutcome.ALREADY_CONFIRMED,
                ) && commit.appointment.id == mutation.appointmentId &&
                    commit.appointment.status == AppointmentStatus.CONFIRMED
                if (valid) {
                    awaitCanonical(session, AppointmentDetailCanonicalExpectation.Confirmed(commit.appointment))
                } else {
                    showMutationFailure(
                        session,
                        AppointmentDetailMutationFailure.INVALID_STORED_DATA,
                        keepPending = false,
                        triggerReadRefresh = false,
                    )
                }
            }

            is VelvitixTransactionResult.Failed -> handleTransactionFailure(session, mutation, result.failure)
            is VelvitixTransactionResult.Rejected -> handleLifecycleRejection(session, mutation, result.reason)
        }
    }

    /**
     * The commit is accepted only when the outcome is COMPLETED or ALREADY_COMMITTED and
     * completionExpectationOrNull matches every written id against this mutation. Both outcomes go
     * through the same id checks, so an earlier write counts only if it used this mutation's ids.
     */
    private fun handleCompletionResult(
        session: Long,
        mutation: AppointmentDetailPendingMutation.Complete,
        result: VelvitixTransactionResult<AppointmentCompletionCommit, AppointmentCompletionMutationRejection>,
    ) {
        if (!matchesPending(session, mutation)) return
        when (result) {
            is VelvitixTransactionResult.Committed -> {
                val commit = result.value
                val expected = commit.completionExpectationOrNull(mutation)
                if (
                    commit.outcome in setOf(
                        AppointmentCompletionMutationOutcome.COMPLETED,
                        AppointmentCompletionMutationOutcome.ALREADY_COMMITTED,
                    ) &&
                    expected != null
                ) {
                    awaitCanonical(session, expected)
                } else {
                    showMutationFailure(
                        session,
                        AppointmentDetailMutationFailure.INVALID_STORED_DATA,
                        keepPending = false,
                        triggerReadRefresh = false,
                    )
                }
            }

            is VelvitixTransactionResult.Failed -> handleTransactionFailure(session, mutation, result.failure)
            is VelvitixTransactionResult.Rejected -> handleCompletionRejection(session, mutation, result.reason)
        }
    }

    /**
     * Same shape as completion: CANCELLED or ALREADY_CANCELLED, plus a matching
     * cancellationExpectationOrNull. A mismatch is INVALID_STORED_DATA without a read refresh.
     */
    private fun handleCancellationResult(
        session: Long,
        mutation: AppointmentDetailPendingMutation.Cancel,
        result: VelvitixTransactionResult<AppointmentCancellationCommit, AppointmentLifecycleMutationRejection>,
    ) {
        if (!matchesPending(session, mutation)) return
        when (result) {
            is VelvitixTransactionResult.Committed -> {
                val commit = result.value
                val expected = commit.cancellationExpectationOrNull(mutation)
                if (
                    commit.outcome in setOf(
                        AppointmentCancellationMutationOutcome.CANCELLED,
                        AppointmentCancellationMutationOutcome.ALREADY_CANCELLED,
                    ) &&
                    expected != null
                ) {
                    awaitCanonical(session, expected)
                } else {
                    showMutationFailure(
                        session,
                        AppointmentDetailMutationFailure.INVALID_STORED_DATA,
                        keepPending = false,
                        triggerReadRefresh = false,
                    )
                }
            }

            is VelvitixTransactionResult.Failed -> handleTransactionFailure(session, mutation, result.failure)
            is VelvitixTransactionResult.Rejected -> handleLifecycleRejection(session, mutation, result.reason)
        }
    }

    /**
     * Unlike the other handlers, a commit that does not match is reported as APPOINTMENT_CHANGED
     * and does trigger a read refresh.
     */
    private fun handleReopenResult(
        session: Long,
        mutation: AppointmentDetailPendingMutation.Reopen,
        result: VelvitixTransactionResult<AppointmentReopenCommit, AppointmentLifecycleMutationRejection>,
    ) {
        if (!matchesPending(session, mutation)) return
        when (result) {
            is VelvitixTransactionResult.Committed -> {
                val commit = result.value
                val expected = commit.reopenExpectationOrNull(mutation)
                if (
                    commit.outcome in setOf(
                        AppointmentReopenMutationOutcome.REOPENED,
                        AppointmentReopenMutationOutcome.ALREADY_REOPENED,
                    ) &&
                    expected != null
                ) {
                    awaitCanonical(session, expected)
                } else {
                    showMutationFailure(
                        session,
                        AppointmentDetailMutationFailure.APPOINTMENT_CHANGED,
                        keepPending = false,
                        triggerReadRefresh = true,
                    )
                }
            }

            is VelvitixTransactionResult.Failed -> handleTransactionFailure(session, mutation, result.failure)
            is VelvitixTransactionResult.Rejected -> handleLifecycleRejection(session, mutation, result.reason)
        }
    }

    /**
     * Checked inline: outcome SAVED or UNCHANGED, same appointment, status still the one seen on
     * screen, and planned package now equal to the requested one. SAVED must hand back exactly the
     * usage linked before, or none if none was linked; UNCHANGED must hand back none. Example:
     * linked usage U on package P, plan cleared to null. SAVED returning U on P passes; SAVED
     * returning nothing fails.
     */
    private fun handlePackagePlanResult(
        session: Long,
        mutation: AppointmentDetailPendingMutation.SavePackagePlan,
        result: VelvitixTransactionResult<AppointmentPlannedPackageCommit, AppointmentLifecycleMutationRejection>,
    ) {
        if (!matchesPending(session, mutation)) return
        when (result) {
            is VelvitixTransactionResult.Committed -> {
                val commit = result.value
                val valid = commit.outcome in setOf(
                    AppointmentPlannedPackageMutationOutcome.SAVED,
                    AppointmentPlannedPackageMutationOutcome.UNCHANGED,
                ) && commit.appointment.id == mutation.appointmentId &&
                    commit.appointment.status == mutation.expectedStatus &&
                    commit.appointment.plannedPackageId == mutation.packageId &&
                    (
                        commit.outcome != AppointmentPlannedPackageMutationOutcome.SAVED ||
                            commit.returnedPackageUsage.matchesExpectedUsage(mutation)
                    ) &&
                    (
                        commit.outcome != AppointmentPlannedPackageMutationOutcome.UNCHANGED ||
                            commit.returnedPackageUsage == null
                    )
                if (valid) {
                    awaitCanonical(
                        session,
                        AppointmentDetailCanonicalExpectation.PackagePlan(commit.appointment)
                    )
                } else {
                    showMutationFailure(
                        session,
                        AppointmentDetailMutationFailure.INVALID_STORED_DATA,
                        keepPending = false,
                        triggerReadRefresh = false,
                    )
                }
            }

            is VelvitixTransactionResult.Failed -> handleTransactionFailure(session, mutation, result.failure)
            is VelvitixTransactionResult.Rejected -> handleLifecycleRejection(session, mutation, result.reason)
        }
    }

    /**
     * Maps a store failure to a dialog. Only DatabaseWrite keeps the mutation for retryMutation.
     * Write conflicts and missing records mean the screen is out of date and force a read refresh.
     * Invalid data or intent also refreshes, but the write is dropped.
     */
    private fun handleTransactionFailure(
        session: Long,
        mutation: AppointmentDetailPendingMutation,
        failure: VelvitixTransactionFailure,
    ) {
        when (failure) {
            VelvitixTransactionFailure.DatabaseWrite -> showMutationFailure(
                session,
                mutation.storageFailure,
                keepPending = true,
                triggerReadRefresh = false,
            )

            is VelvitixTransactionFailure.WriteConflict,
            is VelvitixTransactionFailure.RecordNotFound -> showMutationFailure(
                session,
                AppointmentDetailMutationFailure.APPOINTMENT_CHANGED,
                keepPending = false,
                triggerReadRefresh = true,
            )

            is VelvitixTransactionFailure.InvalidStoredData,
            is VelvitixTransactionFailure.InvalidWriteData,
            is VelvitixTransactionFailure.InvalidWriteIntent -> showMutationFailure(
                session,
                AppointmentDetailMutationFailure.INVALID_STORED_DATA,
                keepPending = false,
                triggerReadRefresh = true,
            )
        }
    }

    /**
     * Groups rejections into three results. Appointment-state changes and a changed balance become
     * APPOINTMENT_CHANGED with a refresh. Package problems become INVALID_PACKAGE with a refresh.
     * Command or ledger problems become INVALID_STORED_DATA without one. No rejection keeps the
     * pending mutation.
     */
    private fun handleCompletionRejection(
        session: Long,
        mutation: AppointmentDetailPendingMutation.Complete,
        rejection: AppointmentCompletionMutationRejection,
    ) {
        val (failure, refresh) = when (rejection) {
            AppointmentCompletionMutationRejection.AppointmentNotFound,
            AppointmentCompletionMutationRejection.AppointmentDeleted,
            AppointmentCompletionMutationRejection.AppointmentNotConfirmed,
            AppointmentCompletionMutationRejection.AppointmentNotStarted,
            AppointmentCompletionMutationRejection.AppointmentChanged,
            AppointmentCompletionMutationRejection.CompletionOutcomeConflict,
            is AppointmentCompletionMutationRejection.SourceLocalBalanceChanged,
                -> AppointmentDetailMutationFailure.APPOINTMENT_CHANGED to true

            AppointmentCompletionMutationRejection.ExistingUsageConflict,
            AppointmentCompletionMutationRejection.PackageUsageIdConflict,
            is AppointmentCompletionMutationRejection.PackageInvalid,
                -> AppointmentDetailMutationFailure.INVALID_PACKAGE to true

            AppointmentCompletionMutationRejection.InvalidCommand,
            AppointmentCompletionMutationRejection.ClientNotFound,
            AppointmentCompletionMutationRejection.InvalidClosingPrice,
            AppointmentCompletionMutationRejection.ImmediatePaymentOutOfRange,
            AppointmentCompletionMutationRejection.InconsistentLedgerHistory,
            AppointmentCompletionMutationRejection.ArithmeticOverflow,
                -> AppointmentDetailMutationFailure.INVALID_STORED_DATA to false

            // A ledger id collision is shown as a save failure but is not retryable, because
            // retryMutation would resend the same ids. Submitting again from the checkout
            // generates new ones.
            AppointmentCompletionMutationRejection.LedgerEntryIdConflict ->
                AppointmentDetailMutationFailure.STATUS_SAVE_FAILED to false
        }
        showMutationFailure(
            session = session,
            failure = failure,
            keepPending = false,
            triggerReadRefresh = refresh,
        )
    }

    /**
     * Same grouping for confirm, cancel, reopen and package-plan writes. A ledger id collision
     * uses the mutation's own storage failure: PACKAGE_SAVE_FAILED for a package-plan save,
     * STATUS_SAVE_FAILED for the others. It does not keep the mutation either.
     */
    private fun handleLifecycleRejection(
        session: Long,
        mutation: AppointmentDetailPendingMutation,
        rejection: AppointmentLifecycleMutationRejection,
    ) {
        val (failure, refresh) = when (rejection) {
            AppointmentLifecycleMutationRejection.AppointmentNotFound,
            AppointmentLifecycleMutationRejection.AppointmentDeleted,
            AppointmentLifecycleMutationRejection.ClientNotFound,
            AppointmentLifecycleMutationRejection.AppointmentNotOpen,
            AppointmentLifecycleMutationRejection.AppointmentNotClosed,
            AppointmentLifecycleMutationRejection.AppointmentChanged,
            AppointmentLifecycleMutationRejection.ReopenOutcomeConflict,
            AppointmentLifecycleMutationRejection.LedgerChanged,
                -> AppointmentDetailMutationFailure.APPOINTMENT_CHANGED to true

            AppointmentLifecycleMutationRejection.PackageResolutionRequired,
            AppointmentLifecycleMutationRejection.PackageUsageChanged,
            AppointmentLifecycleMutationRejection.CancellationOutcomeConflict,
            AppointmentLifecycleMutationRejection.PackageUsageIdConflict,
            is AppointmentLifecycleMutationRejection.PackageInvalid,
                -> AppointmentDetailMutationFailure.INVALID_PACKAGE to true

            AppointmentLifecycleMutationRejection.LedgerEntryIdConflict ->
                mutation.storageFailure to false

            AppointmentLifecycleMutationRejection.InvalidCommand,
            AppointmentLifecycleMutationRejection.InconsistentLedgerHistory,
            AppointmentLifecycleMutationRejection.ArithmeticOverflow,
                -> AppointmentDetailMutationFailure.INVALID_STORED_DATA to false
        }
        showMutationFailure(
            session = session,
            failure = failure,
            keepPending = false,
            triggerReadRefresh = refresh,
        )
    }

    /**
     * Switches from the write to waiting on reads. It first checks the content already on screen,
     * since a fresh read may have arrived before the commit was handled. If that does not match
     * and a terminal read failure was recorded during the write, it reports REFRESH_FAILED at once
     * instead of waiting on a read that already failed.
     */
    private fun awaitCanonical(
        session: Long,
        expectation: AppointmentDetailCanonicalExpectation,
    ) {
        if (session != sessionId) return
        committedExpectation = expectation
        updateReady(session) { current ->
            current.copy(
                operation = AppointmentDetailOperation.AWAITING_REFRESH,
                overlay = AppointmentDetailOverlay.None,
            )
        }
        if (!completeIfCanonical(session) && terminalReadFailureWhileMutationPending) {
            terminalReadFailureWhileMutationPending = false
            showRefreshFailed(session)
        }
    }

    /**
     * Finishes a committed write once fresh content satisfies the expectation, and returns whether
     * it did. Stale content never finishes it, even when it matches. A reopen ends in an
     * EditAppointment effect, with the Reopen kept in the snapshot until consumeNavigationEffect
     * drops it. Every other write clears pendingMutation, and publish then clears the snapshot.
     */
    private fun completeIfCanonical(session: Long): Boolean {
        if (session != sessionId) return false
        val ready = mutableState.value as? AppointmentDetailUiState.Ready ?: return false
        val expectation = committedExpectation ?: return false
        if (!ready.isReadFresh || !expectation.matches(ready.content)) return false
        val reopened = expectation is AppointmentDetailCanonicalExpectation.Reopened
        // A reopen stays pending until the edit navigation has been consumed.
        if (!reopened) pendingMutation = null
        committedExpectation = null
        shouldReplayRestoredMutation = false
        terminalReadFailureWhileMutationPending = false
        publish(
            ready.copy(
                operation = AppointmentDetailOperation.IDLE,
                overlay = AppointmentDetailOverlay.None,
                navigationEffect = if (reopened) {
                    AppointmentDetailNavigationEffect.EditAppointment(ready.appointmentId)
                } else {
                    null
                },
            )
        )
        return true
    }

    /**
     * For failures before any job was launched: it uses the current session and never refreshes
     * the read.
     */
    private fun showMutationFailure(
        failure: AppointmentDetailMutationFailure,
        keepPending: Boolean,
    ) = showMutationFailure(
        session = sessionId,
        failure = failure,
        keepPending = keepPending,
        triggerReadRefresh = false,
    )

    /**
     * Ends an attempt with a failure dialog. keepPending decides whether retryMutation can resend
     * the write and is also passed into the overlay. With triggerReadRefresh, the content is first
     * marked stale, which blocks beginMutation until a fresh read arrives, and then the presenter
     * is asked to read again.
     */
    private fun showMutationFailure(
        session: Long,
        failure: AppointmentDetailMutationFailure,
        keepPending: Boolean,
        triggerReadRefresh: Boolean,
    ) {
        if (session != sessionId) return
        if (!keepPending) pendingMutation = null
        committedExpectation = null
        shouldReplayRestoredMutation = false
        terminalReadFailureWhileMutationPending = false
        updateReady(session) { current ->
            current.copy(
                isReadFresh = if (triggerReadRefresh) false else current.isReadFresh,
                operation = AppointmentDetailOperation.IDLE,
                overlay = AppointmentDetailOverlay.MutationFailure(failure, keepPending),
            )
        }
        if (triggerReadRefresh) {
            readPresenter.retryAppointmentDetail()
        }
    }

    /**
     * Keeps the last content on screen, marked stale with REFRESH_FAILED. committedExpectation
     * stays set, so retryCommittedRefresh or a later fresh read that matches can still finish the
     * write.
     */
    private fun showRefreshFailed(session: Long) {
        updateReady(session) { current ->
            current.copy(
                isReadFresh = false,
                operation = AppointmentDetailOperation.REFRESH_FAILED,
                overlay = AppointmentDetailOverlay.None,
            )
        }
    }

    /**
     * Maps each presenter state onto the screen state. Events for an older session or another
     * appointment are dropped, and so is the presenter's Inactive. Loading and Refreshing keep any
     * Ready content visible but stale. Only a Ready event counts as fresh, and only fresh content
     * can finish a committed write or replay a restored one.
     */
    internal fun handleReadState(
        session: Long,
        appointmentId: UUID,
        publicState: AppointmentDetailReadUiState,
    ) {
        if (!isCurrent(session, appointmentId) || publicState == AppointmentDetailReadUiState.Inactive) {
            return
        }
        when (publicState) {
            is AppointmentDetailReadUiState.Loading -> {
                if (publicState.appointmentId == appointmentId) {
                    showLoadingOrStale(appointmentId)
                }
            }

            is AppointmentDetailReadUiState.Ready -> {
                if (publicState.content.appointment.id == appointmentId) {
                    showProjection(publicState.content, isFresh = true)
                }
            }

            is AppointmentDetailReadUiState.Refreshing -> {
                if (publicState.previous.appointment.id == appointmentId) {
                    showProjection(publicState.previous, isFresh = false)
                }
            }

            is AppointmentDetailReadUiState.Failed -> {
                if (publicState.appointmentId == appointmentId) {
                    // A failed read keeps the last content when there is any, preferring the
                    // presenter's previous projection over what is on screen. If a committed write
                    // is waiting, the wait ends in REFRESH_FAILED; if a write is still running,
                    // the failure is remembered for awaitCanonical. With no content at all, the
                    // screen shows LoadFailed with the presenter's failure.
                    val fallback = publicState.previous
                        ?: (mutableState.value as? AppointmentDetailUiState.Ready)?.content
                    if (fallback != null) {
                        showProjection(fallback, isFresh = false)
                        when {
                            committedExpectation != null -> showRefreshFailed(session)
                            pendingMutation != null -> terminalReadFailureWhileMutationPending = true
                        }
                    } else {
                        mutableState.value = AppointmentDetailUiState.LoadFailed(
                            appointmentId,
                            publicState.failure,
                        )
                    }
                }
            }

            is AppointmentDetailReadUiState.NotFound -> {
                if (publicState.appointmentId == appointmentId) {
                    val current = mutableState.value as? AppointmentDetailUiState.Ready
                    // Checked first: while a series end is in flight or done, not-found means the
                    // appointment went with the series, so the screen is dismissed.
                    if (
                        current != null &&
                        endingSeriesAppointmentId == appointmentId
                    ) {
                        dismissEndedSeries(session, appointmentId)
                    } else if (
                        current != null &&
                        (pendingMutation != null || committedExpectation != null)
                    ) {
                        // A write is in flight or waiting for its read. The content stays on
                        // screen, marked stale, and the case is handled like a failed read.
                        publish(current.copy(isReadFresh = false))
                        if (committedExpectation != null) showRefreshFailed(session)
                        else terminalReadFailureWhileMutationPending = true
                    } else {
                        // A restored write for an appointment that is no longer found is
                        // abandoned, and its snapshot cleared, before the error is shown. Without
                        // this, requestDismiss would keep refusing because of the replay flag.
                        if (shouldReplayRestoredMutation) {
                            pendingMutation = null
                            shouldReplayRestoredMutation = false
                            committedExpectation = null
                            terminalReadFailureWhileMutationPending = false
                            savedState.clear()
                        }
                        mutableState.value = AppointmentDetailUiState.LoadFailed(
                            appointmentId,
                            AppointmentDetailReadFailure.NOT_FOUND,
                        )
                    }
                }
            }

            // Never reached, because the early return above already filters Inactive.
            AppointmentDetailReadUiState.Inactive -> Unit
        }
    }

    /**
     * Assigns directly, so the saved snapshot is not rewritten. A Ready state only loses freshness
     * and keeps its overlay and operation.
     */
    private fun showLoadingOrStale(appointmentId: UUID) {
        val current = mutableState.value as? AppointmentDetailUiState.Ready
        mutableState.value = if (current != null) {
            current.copy(isReadFresh = false)
        } else {
            AppointmentDetailUiState.Loading(appointmentId)
        }
    }

    /**
     * Builds a Ready state from content while keeping the running operation and navigation effect.
     * The overlay on screen is checked again against the new content. The restored overlay is used
     * only when the screen was not yet Ready, and restoredOverlay is consumed either way. Example:
     * a WRITE_OFF_PACKAGE checkout for package P becomes None once P leaves availablePackages.
     */
    private fun showProjection(content: AppointmentDetailProjection, isFresh: Boolean) {
        val appointmentId = activeAppointmentId ?: return
        if (content.appointment.id != appointmentId) return
        val current = mutableState.value as? AppointmentDetailUiState.Ready
        val overlay = current?.overlay?.validFor(content)
            ?: restoredOverlay.validFor(content)
        restoredOverlay = AppointmentDetailOverlay.None
        val state = AppointmentDetailUiState.Ready(
            content = content,
            isReadFresh = isFresh,
            operation = current?.operation ?: AppointmentDetailOperation.IDLE,
            overlay = overlay,
            navigationEffect = current?.navigationEffect,
        )
        // Fresh content makes an earlier terminal read failure irrelevant.
        if (isFresh) terminalReadFailureWhileMutationPending = false
        publish(state)
        // A committed write can finish on any fresh projection. sessionId is used directly because
        // showProjection has already checked that the content belongs to the active appointment.
        if (isFresh && committedExpectation != null) completeIfCanonical(sessionId)
        // A restored write is replayed once: on the first fresh projection, and never while a job
        // runs. A Reopen whose effect is already visible in the content is not resent; the screen
        // only receives the edit navigation. Any other restored write is relaunched with its
        // stored ids. Example: after a restore during COMPLETING, the first fresh read publishes
        // COMPLETING again and resends the same Complete command.
        if (
            isFresh &&
            shouldReplayRestoredMutation &&
            mutationJob?.isActive != true
        ) {
            val mutation = pendingMutation ?: return
            // A restored reopen that already landed only needs the edit navigation.
            if (
                mutation is AppointmentDetailPendingMutation.Reopen &&
                mutation.matchesCanonicalReopen(content)
            ) {
                shouldReplayRestoredMutation = false
                publish(
                    state.copy(
                        operation = AppointmentDetailOperation.IDLE,
                        overlay = AppointmentDetailOverlay.None,
                        navigationEffect = AppointmentDetailNavigationEffect.EditAppointment(
                            appointmentId = appointmentId,
                        ),
                    )
                )
            } else {
                shouldReplayRestoredMutation = false
                publish(
                    state.copy(
                        operation = mutation.operation,
                        overlay = AppointmentDetailOverlay.None,
                    )
                )
                launchMutation(mutation)
            }
        }
    }

    /**
     * Tears down the previous session without touching the saved snapshot, because activate
     * restores from it right afterwards. It does not set mutableState, which activate sets to
     * Loading. The previous appointment is deactivated before the counter moves.
     */
    private fun beginSession(appointmentId: UUID) {
        val previous = activeAppointmentId
        readJob?.cancel()
        mutationJob?.cancel()
        retryJob?.cancel()
        readJob = null
        mutationJob = null
        retryJob = null
        if (previous != null) readPresenter.deactivateAppointmentDetail(previous)
        sessionId = Math.incrementExact(sessionId)
        activeAppointmentId = appointmentId
        restoredOverlay = AppointmentDetailOverlay.None
        pendingMutation = null
        shouldReplayRestoredMutation = false
        committedExpectation = null
        terminalReadFailureWhileMutationPending = false
        endingSeriesAppointmentId = null
    }

    /**
     * Full teardown: the same resets as beginSession, plus clearing the saved snapshot and
     * returning to Inactive. Here the presenter is deactivated after the counter has moved, so any
     * event from the old session already fails the session check.
     */
    private fun clearSession() {
        val previous = activeAppointmentId
        readJob?.cancel()
        mutationJob?.cancel()
        retryJob?.cancel()
        readJob = null
        mutationJob = null
        retryJob = null
        sessionId = Math.incrementExact(sessionId)
        activeAppointmentId = null
        restoredOverlay = AppointmentDetailOverlay.None
        pendingMutation = null
        shouldReplayRestoredMutation = false
        committedExpectation = null
        terminalReadFailureWhileMutationPending = false
        endingSeriesAppointmentId = null
        savedState.clear()
        if (previous != null) readPresenter.deactivateAppointmentDetail(previous)
        mutableState.value = AppointmentDetailUiState.Inactive
    }

    /**
     * Gate for opening actions; the condition lives in Ready.actionsEnabled.
     */
    private fun actionableReady(): AppointmentDetailUiState.Ready? =
        (mutableState.value as? AppointmentDetailUiState.Ready)
            ?.takeIf { it.actionsEnabled }

    /**
     * Gate for checkout edits and submit: fresh content, no operation running, and the checkout
     * overlay open.
     */
    private fun completionCheckoutReady(): AppointmentDetailUiState.Ready? =
        (mutableState.value as? AppointmentDetailUiState.Ready)
            ?.takeIf {
                it.isReadFresh &&
                    it.operation == AppointmentDetailOperation.IDLE &&
                    it.overlay is AppointmentDetailOverlay.CompletionCheckout
            }

    /**
     * Compares overlays with ==. Callers pass the single-instance confirmation overlays: series
     * end, cancellation and reopen.
     */
    private fun readyWithOverlay(
        overlay: AppointmentDetailOverlay,
    ): AppointmentDetailUiState.Ready? =
        (mutableState.value as? AppointmentDetailUiState.Ready)
            ?.takeIf {
                it.isReadFresh &&
                    it.operation == AppointmentDetailOperation.IDLE &&
                    it.overlay == overlay
            }

    /**
     * Does nothing if the checkout has been closed meanwhile. publish keeps the message out of the
     * saved snapshot.
     */
    private fun showCompletionValidation(
        current: AppointmentDetailUiState.Ready,
        validation: AppointmentCompletionValidation,
    ) {
        val overlay = current.overlay as? AppointmentDetailOverlay.CompletionCheckout
            ?: return
        publish(
            current.copy(
                overlay = AppointmentDetailOverlay.CompletionCheckout(
                    overlay.draft.copy(validation = validation)
                )
            )
        )
    }

    /**
     * A result handler proceeds only for the session that launched it and only while that same
     * mutation is still pending. Clearing pendingMutation or starting a new session turns a late
     * result into a no-op.
     */
    private fun matchesPending(
        session: Long,
        expected: AppointmentDetailPendingMutation,
    ) = session == sessionId && pendingMutation == expected

    private fun isCurrent(session: Long, appointmentId: UUID) =
        session == sessionId && activeAppointmentId == appointmentId

    /**
     * Transforms the current Ready state only within the expected session. Loading, LoadFailed and
     * Inactive are left untouched.
     */
    private fun updateReady(
        expectedSession: Long,
        transform: (AppointmentDetailUiState.Ready) -> AppointmentDetailUiState.Ready,
    ) {
        if (expectedSession != sessionId) return
        val current = mutableState.value as? AppointmentDetailUiState.Ready ?: return
        publish(transform(current))
    }

    /**
     * Sets the state, then mirrors it into saved state for the active appointment. While a
     * mutation is pending, the overlay is saved as None, so a restore replays the write instead of
     * reopening a dialog. With neither a pending mutation nor an overlay, the snapshot is cleared.
     * Example: an open checkout showing INVALID_AMOUNT with no pending mutation is saved as the
     * same draft with validation null.
     */
    private fun publish(value: AppointmentDetailUiState.Ready) {
        mutableState.value = value
        val appointmentId = activeAppointmentId ?: return
        // Validation messages and failure dialogs are not persisted.
        val safeOverlay = when (val overlay = value.overlay) {
            is AppointmentDetailOverlay.CompletionCheckout ->
                overlay.copy(draft = overlay.draft.copy(validation = null))

            is AppointmentDetailOverlay.MutationFailure -> AppointmentDetailOverlay.None
            else -> overlay
        }
        if (pendingMutation == null && safeOverlay == AppointmentDetailOverlay.None) {
            savedState.clear()
        } else {
            savedState.save(
                AppointmentDetailSavedSnapshot(
                    appointmentId = appointmentId,
                    overlay = if (pendingMutation != null) AppointmentDetailOverlay.None else safeOverlay,
                    pendingMutation = pendingMutation,
                )
            )
        }
    }

    private companion object {
        /**
         * updateCompletionPrice ignores any price text longer than this.
         */
        const val MAX_COMPLETION_PRICE_CHARACTERS = 128
    }
}

/**
 * Rebuilt as a new HashSet on every access. Callers use it for membership checks against the
 * packages in the current content.
 */
internal val AppointmentDetailUiState.Ready.availablePackageIds: Set<UUID>
    get() = content.availablePackages.mapTo(HashSet()) { it.clientPackage.id }

/**
 * Captures the linked usage and updatedAt seen on screen as expectations. A null packageId is what
 * removePackagePlan sends.
 */
internal fun AppointmentDetailUiState.Ready.packagePlanMutation(
    packageId: UUID?,
): AppointmentDetailPendingMutation.SavePackagePlan {
    val appointment = content.appointment
    val usage = content.linkedUsage
    return AppointmentDetailPendingMutation.SavePackagePlan(
        appointmentId = appointment.id,
        expectedUpdatedAt = appointment.updatedAt,
        expectedStatus = appointment.status,
        expectedUsageId = usage?.id,
        expectedUsagePackageId = usage?.packageId,
        packageId = packageId,
    )
}

/**
 * The operation shown while a mutation runs, whether on first launch, on retry or on replay.
 */
internal val AppointmentDetailPendingMutation.operation: AppointmentDetailOperation
    get() = when (this) {
        is AppointmentDetailPendingMutation.ConfirmRequested -> AppointmentDetailOperation.CONFIRMING
        is AppointmentDetailPendingMutation.Complete -> AppointmentDetailOperation.COMPLETING
        is AppointmentDetailPendingMutation.Cancel -> AppointmentDetailOperation.CANCELLING
        is AppointmentDetailPendingMutation.Reopen -> AppointmentDetailOperation.REOPENING
        is AppointmentDetailPendingMutation.SavePackagePlan -> AppointmentDetailOperation.SAVING_PACKAGE_PLAN
    }

/**
 * Used for retryable storage errors and, in handleLifecycleRejection, for ledger id conflicts.
 */
internal val AppointmentDetailPendingMutation.storageFailure: AppointmentDetailMutationFailure
    get() = when (this) {
        is AppointmentDetailPendingMutation.SavePackagePlan -> AppointmentDetailMutationFailure.PACKAGE_SAVE_FAILED
        else -> AppointmentDetailMutationFailure.STATUS_SAVE_FAILED
    }

/**
 * The expected status is always REQUESTED, matching the status check in confirmRequested.
 */
internal val AppointmentDetailPendingMutation.ConfirmRequested.confirmationCommand: ConfirmRequestedAppointmentCommand
    get() = ConfirmRequestedAppointmentCommand(
        appointmentId = appointmentId,
        expectedStatus = AppointmentStatus.REQUESTED,
        expectedAppointmentUpdatedAt = expectedUpdatedAt,
    )

/**
 * Rebuilds the command from the stored fields each time it is read. requireNotNull enforces the
 * per-option fields that submitCompletion fills; a missing one throws IllegalArgumentException
 * inside launchMutation's try.
 */
internal val AppointmentDetailPendingMutation.Complete.completionCommand: CompleteAppointmentCommand
    get() {
        val intent = when (option) {
            AppointmentCompletionOption.PAID_NOW -> AppointmentCompletionIntent.PaidNow(
                closingPriceMinor = requireNotNull(closingPriceMinor),
                expectedSourceLocalBalanceMinor = requireNotNull(expectedSourceLocalBalanceMinor),
                chargeEntryId = requireNotNull(chargeEntryId),
                paymentEntryId = requireNotNull(paymentEntryId),
            )
            AppointmentCompletionOption.PAY_LATER -> AppointmentCompletionIntent.PayLater(
                closingPriceMinor = requireNotNull(closingPriceMinor),
                expectedSourceLocalBalanceMinor = requireNotNull(expectedSourceLocalBalanceMinor),
                chargeEntryId = requireNotNull(chargeEntryId),
            )
            AppointmentCompletionOption.WRITE_OFF_PACKAGE -> AppointmentCompletionIntent.WriteOffPackage(
                packageId = requireNotNull(packageId),
                usageId = requireNotNull(usageId),
            )
            AppointmentCompletionOption.NO_CHARGE -> AppointmentCompletionIntent.NoCharge
        }
        return CompleteAppointmentCommand(
            appointmentId = appointmentId,
            expectedAppointmentUpdatedAt = expectedUpdatedAt,
            intent = intent,
        )
    }

/**
 * RETURN_PACKAGE_UNIT is only built on the RESOLVE_EXISTING_USAGE path, which supplies the linked
 * usage's package and id.
 */
internal val AppointmentDetailPendingMutation.Cancel.cancellationCommand: CancelAppointmentCommand
    get() {
        val intent = when (kind) {
            AppointmentCancellationOption.WITHOUT_PACKAGE_WRITE_OFF ->
                AppointmentCancellationIntent.WithoutPackageWriteOff
            AppointmentCancellationOption.KEEP_PACKAGE_WRITE_OFF ->
                AppointmentCancellationIntent.KeepPackageWriteOff(
                    packageId = requireNotNull(packageId),
                    usageId = requireNotNull(usageId),
                )
            AppointmentCancellationOption.RETURN_PACKAGE_UNIT ->
                AppointmentCancellationIntent.ReturnPackageUnit(
                    packageId = requireNotNull(packageId),
                    usageId = requireNotNull(usageId),
                )
        }
        return CancelAppointmentCommand(
            appointmentId = appointmentId,
            expectedStatus = expectedStatus,
            expectedAppointmentUpdatedAt = expectedUpdatedAt,
            intent = intent,
        )
    }

/**
 * An expected usage is sent only when a usage id was recorded, and then its package id is required
 * as well.
 */
internal val AppointmentDetailPendingMutation.Reopen.reopenCommand: ReopenAppointmentCommand
    get() = ReopenAppointmentCommand(
        appointmentId = appointmentId,
        expectedStatus = expectedStatus,
        expectedAppointmentUpdatedAt = expectedUpdatedAt,
        expectedPackageUsage = expectedUsageId?.let {
            ExpectedAppointmentPackageUsage(
                usageId = it,
                packageId = requireNotNull(expectedPackageId),
            )
        },
        expectedActiveChargeId = expectedActiveChargeId,
        chargeReversalEntryId = chargeReversalEntryId,
        reopenedEntryId = reopenedEntryId,
    )

/**
 * Same expected-usage rule as reopenCommand. A null plannedPackageId is what removePackagePlan
 * sends.
 */
internal val AppointmentDetailPendingMutation.SavePackagePlan.packagePlanCommand: SetAppointmentPlannedPackageCommand
    get() = SetAppointmentPlannedPackageCommand(
        appointmentId = appointmentId,
        expectedStatus = expectedStatus,
        expectedAppointmentUpdatedAt = expectedUpdatedAt,
        expectedPackageUsage = expectedUsageId?.let {
            ExpectedAppointmentPackageUsage(
                usageId = it,
                packageId = requireNotNull(expectedUsagePackageId),
            )
        },
        plannedPackageId = packageId,
    )

/** Drops an overlay whose action is no longer available for the given content. */
internal fun AppointmentDetailOverlay.validFor(content: AppointmentDetailProjection): AppointmentDetailOverlay =
    when (this) {
        AppointmentDetailOverlay.None -> this
        is AppointmentDetailOverlay.CompletionCheckout -> takeIf {
            // A checkout survives only while completion is allowed. A write-off draft also needs
            // the write-off offer and a selected package that is still available. Example: a
            // write-off draft with no selected package is dropped, because contains(null) is
            // false.
            content.actions.canComplete && (
                it.draft.option != AppointmentCompletionOption.WRITE_OFF_PACKAGE ||
                    content.completionPackageChoice == AppointmentDetailPackageStatusChoice.OFFER_WRITE_OFF &&
                    content.availablePackages.map { summary -> summary.clientPackage.id }
                        .contains(it.draft.selectedPackageId)
                )
        } ?: AppointmentDetailOverlay.None
        // Each confirmation overlay is kept only while its action is still permitted by the new
        // content.
        AppointmentDetailOverlay.CancellationConfirmation -> takeIf {
            content.actions.canCancel
        } ?: AppointmentDetailOverlay.None
        AppointmentDetailOverlay.ReopenConfirmation -> takeIf {
            content.actions.canOpenClosedAppointmentForEditing
        } ?: AppointmentDetailOverlay.None
        // Same preview condition as openEndSeriesConfirmation.
        AppointmentDetailOverlay.SeriesEndConfirmation -> takeIf {
            content.actions.canEndSeries && content.seriesRemovalPreview != null
        } ?: AppointmentDetailOverlay.None
        is AppointmentDetailOverlay.PackagePlanPicker -> takeIf {
            // A picker with no selection stays valid; a selected package must still be available.
            content.actions.canEditPackagePlan && (
                it.selectedPackageId == null ||
                    content.availablePackages.map { summary -> summary.clientPackage.id }
                        .contains(it.selectedPackageId)
                )
        } ?: AppointmentDetailOverlay.None
        is AppointmentDetailOverlay.MutationFailure -> this
    }

/** Generates up to eight ids and returns the first one that differs from [first], or null. */
internal fun newDistinctId(first: UUID?, generate: () -> UUID): UUID? = sequence {
    // The sequence is lazy, so generate is called only until a distinct id appears, at most eight
    // times. Example: with first = A and draws A, A, B, it returns B after three calls. A null
    // first accepts the first draw.
    while (true) yield(generate())
}.take(8).firstOrNull { it != first }

/**
 * Checks that a completion commit wrote exactly what the pending mutation asked for. If so, it
 * builds the expectation that the next fresh read must match. Any missing or extra entry, usage or
 * package returns null, which the caller reports as INVALID_STORED_DATA.
 */
internal fun AppointmentCompletionCommit.completionExpectationOrNull(
    pending: AppointmentDetailPendingMutation.Complete,
): AppointmentDetailCanonicalExpectation.Completed? {
    if (appointment.id != pending.appointmentId ||
        appointment.status != AppointmentStatus.COMPLETED
    ) return null
    return when (pending.option) {
        AppointmentCompletionOption.PAID_NOW -> {
            val charge = chargeEntry ?: return null
            val closingPriceMinor = pending.closingPriceMinor ?: return null
            val expectedSourceLocalBalanceMinor = pending.expectedSourceLocalBalanceMinor ?: return null
            // The breakdown decides whether a payment entry belongs in the commit. Example:
            // outstandingMinor 0 makes acceptedPaymentId null, so a commit that still wrote a
            // payment entry fails the paymentEntry?.id check. With a positive outstanding amount,
            // the payment entry id must equal the pending paymentEntryId. A Rejected breakdown
            // rejects the commit.
            when (
                val result = AppointmentCompletionPaymentBreakdown.calculate(
                    closingPriceMinor,
                    expectedSourceLocalBalanceMinor,
                )
            ) {
                is AppointmentCompletionRuleResult.Success -> {
                    // A payment entry is only expected when something was left to pay.
                    val acceptedPaymentId = pending.paymentEntryId?.takeIf {
                        result.value.outstandingMinor > 0L
                    }
                    // The closing price must be stored as the appointment price and the plan
                    // cleared. The expected ledger ids are the charge, plus the payment when one
                    // was written.
                    if (appointment.priceMinor == closingPriceMinor &&
                        appointment.plannedPackageId == null &&
                        charge.id == pending.chargeEntryId &&
                        packageUsage == null &&
                        paymentEntry?.id == acceptedPaymentId
                    ) {
                        AppointmentDetailCanonicalExpectation.Completed(
                            appointment,
                            null,
                            null,
                            charge.id,
                            listOfNotNull(charge.id, paymentEntry?.id).toSet(),
                        )
                    } else {
                        null
                    }
                }
                is AppointmentCompletionRuleResult.Rejected -> null
            }
        }
        // Pay later: the same charge checks, but no payment entry may exist.
        AppointmentCompletionOption.PAY_LATER -> {
            val charge = chargeEntry ?: return null
            if (appointment.priceMinor == pending.closingPriceMinor &&
                appointment.plannedPackageId == null &&
                charge.id == pending.chargeEntryId &&
                paymentEntry == null &&
                packageUsage == null
            ) {
                AppointmentDetailCanonicalExpectation.Completed(
                    appointment,
                    null,
                    null,
                    charge.id,
                    setOf(charge.id),
                )
            } else {
                null
            }
        }
        AppointmentCompletionOption.WRITE_OFF_PACKAGE -> {
            val usage = packageUsage ?: return null
            // A write-off stores no price. The appointment's planned package becomes the
            // written-off package, and the usage must carry the pending usage id and package id.
            if (appointment.priceMinor == null &&
                appointment.plannedPackageId == pending.packageId &&
                chargeEntry == null &&
                paymentEntry == null &&
                usage.id == pending.usageId &&
                usage.packageId == pending.packageId
            ) {
                AppointmentDetailCanonicalExpectation.Completed(
                    appointment,
                    usage.id,
                    usage.packageId,
                    null,
                    emptySet(),
                )
            } else {
                null
            }
        }
        // Nothing may have been written: no price, plan, ledger entries or usage.
        AppointmentCompletionOption.NO_CHARGE ->
            if (appointment.priceMinor == null &&
                appointment.plannedPackageId == null &&
                chargeEntry == null &&
                paymentEntry == null &&
                packageUsage == null
            ) {
                AppointmentDetailCanonicalExpectation.Completed(appointment, null, null, null, emptySet())
            } else {
                null
            }
    }
}

/**
 * Checks a cancellation commit per option. A plain cancellation must leave no usage and return
 * none. Returning a unit must leave no usage; a fresh CANCELLED must return exactly the pending
 * usage, while ALREADY_CANCELLED must return none. Keeping the write-off must leave the pending
 * usage linked and return nothing.
 */
internal fun AppointmentCancellationCommit.cancellationExpectationOrNull(
    pending: AppointmentDetailPendingMutation.Cancel,
): AppointmentDetailCanonicalExpectation.Cancelled? {
    if (appointment.id != pending.appointmentId ||
        appointment.status != AppointmentStatus.CANCELLED
    ) return null
    return when (pending.kind) {
        AppointmentCancellationOption.WITHOUT_PACKAGE_WRITE_OFF ->
            if (packageUsage == null && returnedPackageUsage == null) {
                AppointmentDetailCanonicalExpectation.Cancelled(appointment, null, null)
            } else {
                null
            }
        AppointmentCancellationOption.RETURN_PACKAGE_UNIT -> {
            val returned = returnedPackageUsage
            if (packageUsage == null &&
                (
                    outcome != AppointmentCancellationMutationOutcome.CANCELLED ||
                        returned?.id == pending.usageId && returned?.packageId == pending.packageId
                    ) &&
                (outcome != AppointmentCancellationMutationOutcome.ALREADY_CANCELLED || returned == null)
            ) {
                AppointmentDetailCanonicalExpectation.Cancelled(appointment, null, null)
            } else {
                null
            }
        }
        AppointmentCancellationOption.KEEP_PACKAGE_WRITE_OFF -> {
            val usage = packageUsage ?: return null
            if (usage.id == pending.usageId &&
                usage.packageId == pending.packageId &&
                returnedPackageUsage == null
            ) {
                AppointmentDetailCanonicalExpectation.Cancelled(appointment, usage.id, usage.packageId)
            } else {
                null
            }
        }
    }
}

/**
 * Accepts a reopen only if the appointment is CONFIRMED again and the reopened entry has the
 * pending id. The planned package must equal the expected one when one was recorded. A charge
 * reversal must exist exactly when an active charge was expected, and carry the pending reversal
 * id. A fresh REOPENED with a recorded usage must also hand that usage back; ALREADY_REOPENED
 * skips that check.
 */
internal fun AppointmentReopenCommit.reopenExpectationOrNull(
    pending: AppointmentDetailPendingMutation.Reopen,
): AppointmentDetailCanonicalExpectation.Reopened? {
    if (appointment.id != pending.appointmentId ||
        appointment.status != AppointmentStatus.CONFIRMED ||
        appointment.plannedPackageId != (pending.expectedPackageId ?: appointment.plannedPackageId) ||
        reopenedEntry?.id != pending.reopenedEntryId ||
        (pending.expectedActiveChargeId == null && chargeReversalEntry != null) ||
        (pending.expectedActiveChargeId != null && chargeReversalEntry?.id != pending.chargeReversalEntryId)
    ) return null
    if (outcome == AppointmentReopenMutationOutcome.REOPENED &&
        pending.expectedUsageId != null &&
        returnedPackageUsage?.id != pending.expectedUsageId
    ) return null
    // The reopened entry's id was already required to equal pending.reopenedEntryId, which
    // confirmReopen sets to a non-null id, so the !! rests on that check.
    return AppointmentDetailCanonicalExpectation.Reopened(
        appointment,
        listOfNotNull(
            reopenedEntry!!.id,
            chargeReversalEntry?.id,
        ).toSet(),
    )
}

/**
 * With no usage linked before the save, no usage may be returned. Otherwise the returned usage
 * must carry both the expected id and the expected package. Example: expected U on P, returned U
 * on Q fails.
 */
internal fun PackageUsage?.matchesExpectedUsage(
    pending: AppointmentDetailPendingMutation.SavePackagePlan,
): Boolean = when (pending.expectedUsageId) {
    null -> this == null && pending.expectedUsagePackageId == null
    else -> this?.id == pending.expectedUsageId && this?.packageId == pending.expectedUsagePackageId
}

/**
 * Recognises from read content alone that a restored reopen has already landed, so showProjection
 * navigates instead of resending it. The appointment must be CONFIRMED, no older than the
 * updatedAt recorded before the write, and free of usage and active charge. The ledger must
 * contain the reopened entry and, if a charge was active, its reversal.
 */
internal fun AppointmentDetailPendingMutation.Reopen.matchesCanonicalReopen(
    content: AppointmentDetailProjection,
): Boolean = content.appointment.id == appointmentId &&
    content.appointment.status == AppointmentStatus.CONFIRMED &&
    !content.appointment.updatedAt.isBefore(expectedUpdatedAt) &&
    (
        expectedPackageId == null ||
            content.appointment.plannedPackageId == expectedPackageId
    ) &&
    content.linkedUsage == null &&
    content.payment.activeAppointmentChargeId == null &&
    content.payment.ledgerEntryIds.contains(reopenedEntryId) &&
    (
        expectedActiveChargeId == null ||
            content.payment.ledgerEntryIds.contains(chargeReversalEntryId)
    )
