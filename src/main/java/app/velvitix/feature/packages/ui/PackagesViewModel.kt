/*
 * Backs the client-package screens through the ClientPackagesPresenter interface by forwarding
 * each call to one of three state holders: a package editor, an accounting packages overview, and
 * a package detail screen. All three holders run their work in viewModelScope, so it is cancelled
 * when the ViewModel is cleared. The detail flow also drives the shared readPresenter: it is
 * activated together with the detail holder, and deactivated only when the holder accepts a
 * dismiss or a cancellation is consumed. The companion factory builds the ViewModel with one
 * SavedStateHandle, which both saved-state adapters wrap.
 */
package app.velvitix.feature.packages.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.velvitix.core.common.logging.AndroidWarningLogger
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.repository.ClientRepository
import app.velvitix.feature.packages.data.AccountingPackagesOverviewReadSource
import app.velvitix.feature.packages.data.ClientPackageMutator

import java.time.Clock
import java.time.LocalDate
import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.StateFlow

/**
 * The editor and detail holders receive the same packageMutations instance, and the editor and
 * overview holders share clock and zoneIdProvider. Only readPresenter is kept as a property,
 * because the detail calls below also talk to it directly.
 */
internal class PackagesViewModel(
    clientRepository: ClientRepository,
    packageMutations: ClientPackageMutator,
    overviewReadSource: AccountingPackagesOverviewReadSource,
    clock: Clock,
    zoneIdProvider: ZoneIdProvider,
    computationDispatcher: CoroutineDispatcher,
    private val readPresenter: ClientPackageReadPresenter,
    retryCoordinator: ClientPackageReadRetryCoordinator,
    editorSavedState: ClientPackageEditorSavedState,
    detailSavedState: ClientPackageDetailSavedState,
) : ViewModel(),
    ClientPackagesPresenter {
    /**
     * The editor holder gets editorSavedState, so an editor session can be restored from the
     * SavedStateHandle after process recreation.
     */
    private val editorHolder =
        ClientPackageEditorStateHolder(
            clientRepository = clientRepository,
            mutations = packageMutations,
            clock = clock,
            zoneIdProvider = zoneIdProvider,
            coroutineScope = viewModelScope,
            savedState = editorSavedState,
        )
    /**
     * This is the only holder given computationDispatcher and a logger. AndroidWarningLogger is
     * passed as an object, not injected, so it cannot be replaced from the factory.
     */
    private val overviewHolder =
        AccountingPackagesOverviewStateHolder(
            readSource = overviewReadSource,
            logger = AndroidWarningLogger,
            clock = clock,
            zoneIdProvider = zoneIdProvider,
            coroutineScope = viewModelScope,
            computationDispatcher = computationDispatcher,
        )
    /**
     * The detail holder keeps no read pipeline of its own. It observes
     * readPresenter.clientPackageReadState and retries through a method reference to
     * readPresenter, so package data reaches the detail screen only while readPresenter is active
     * for that package.
     */
    private val detailHolder =
        ClientPackageDetailStateHolder(
            readState = readPresenter.clientPackageReadState,
            retryRead = readPresenter::retryClientPackage,
            retryCoordinator = retryCoordinator,
            mutations = packageMutations,
            coroutineScope = viewModelScope,
            savedState = detailSavedState,
        )

    /**
     * These StateFlows are exposed exactly as the holders publish them, with no mapping, so the UI
     * state shape is defined in each holder.
     */
    override val clientPackageEditorState: StateFlow<ClientPackageEditorUiState> = editorHolder.state
    override val clientPackageDetailState: StateFlow<ClientPackageDetailUiState> = detailHolder.state
    override val accountingPackagesOverviewState =
        overviewHolder.accountingPackagesOverviewState

    override fun retryAccountingPackagesOverview() {
        overviewHolder.retryAccountingPackagesOverview()
    }

    /**
     * The no-argument overload starts a general session. The overload below binds the session to
     * one client, and the ownsSession checks test which kind of session is active.
     */
    override fun activateNewClientPackageEditor() = editorHolder.activateGeneral()

    override fun activateNewClientPackageEditor(clientId: UUID) = editorHolder.activate(clientId)

    override fun ownsGeneralClientPackageEditorSession(): Boolean = editorHolder.ownsGeneralSession()

    override fun ownsClientPackageEditorSession(clientId: UUID): Boolean = editorHolder.ownsSession(clientId)

    override fun isClientPackageEditorRouteDismissBlocked(): Boolean = editorHolder.isRouteDismissBlocked()

    override fun selectClientPackageEditorClient(clientId: UUID): Boolean = editorHolder.selectClient(clientId)

    override fun retryClientPackageEditorLoad() = editorHolder.retryLoad()

    override fun updateClientPackageEditorTitle(value: String) = editorHolder.updateTitle(value)

    override fun updateClientPackageEditorPrice(value: String) = editorHolder.updatePrice(value)

    override fun decreaseClientPackageEditorUnits() = editorHolder.decreaseUnits()

    override fun increaseClientPackageEditorUnits() = editorHolder.increaseUnits()

    override fun setClientPackageEditorDateEnabled(
        field: ClientPackageEditorDateField,
        enabled: Boolean,
    ) = editorHolder.setDateEnabled(field, enabled)

    override fun openClientPackageEditorDate(field: ClientPackageEditorDateField) = editorHolder.openDate(field)

    override fun selectClientPackageEditorDate(value: LocalDate) = editorHolder.selectDate(value)

    override fun dismissClientPackageEditorDate() = editorHolder.dismissDate()

    override fun saveClientPackageEditor() = editorHolder.save()

    /**
     * The Boolean comes straight from the editor holder. The editor holds no read activation, so
     * nothing else has to be released here, unlike the detail dismiss below.
     */
    override fun requestClientPackageEditorDismiss(): Boolean = editorHolder.requestDismiss()

    override fun requestClientPackageEditorDismiss(clientId: UUID): Boolean = editorHolder.requestDismiss(clientId)

    override fun consumeClientPackageEditorSave(packageId: UUID): Boolean = editorHolder.consumeSave(packageId)

    override fun consumeClientPackageEditorSave(
        clientId: UUID,
        packageId: UUID,
    ) = editorHolder.consumeSave(clientId, packageId)

    /**
     * Activates the shared read presenter and the detail holder for the same packageId. Both must
     * be activated, or the holder would observe read state for a different package or none.
     */
    override fun activateClientPackageDetail(packageId: UUID) {
        readPresenter.activateClientPackage(packageId)
        detailHolder.activate(packageId)
    }

    override fun ownsClientPackageDetailSession(packageId: UUID): Boolean = detailHolder.ownsSession(packageId)

    override fun isClientPackageDetailRouteDismissBlocked(packageId: UUID): Boolean = detailHolder.isRouteDismissBlocked(packageId)

    override fun retryClientPackageDetailLoad() = detailHolder.retryLoad()

    override fun requestClientPackageCancellation() = detailHolder.openCancellationConfirmation()

    override fun dismissClientPackageDetailOverlay() = detailHolder.dismissOverlay()

    override fun confirmClientPackageCancellation() = detailHolder.confirmCancellation()

    override fun requestClientPackagePriorUsedUnits() = detailHolder.openPriorUsedUnitsEditor()

    override fun changeClientPackagePriorUsedUnitsDraft(value: Int) = detailHolder.changePriorUsedUnitsDraft(value)

    override fun confirmClientPackagePriorUsedUnits() = detailHolder.confirmPriorUsedUnits()

    override fun retryClientPackageDetailRefresh() = detailHolder.retryCommittedRefresh()

    /**
     * readPresenter is deactivated only when the holder returns true. A refused dismiss leaves the
     * read active, so the detail screen keeps receiving data for the package it still shows.
     */
    override fun requestClientPackageDetailDismiss(packageId: UUID): Boolean =
        detailHolder.requestDismiss(packageId).also { requested ->
            if (requested) readPresenter.deactivateClientPackage(packageId)
        }

    /**
     * The same pairing applies to a completed cancellation: consuming it ends the detail session,
     * so the read for that package is released, but only when the holder confirms consumption.
     */
    override fun consumeClientPackageCancellation(packageId: UUID): Boolean =
        detailHolder.consumeCompletion(packageId).also { consumed ->
            if (consumed) readPresenter.deactivateClientPackage(packageId)
        }

    companion object {
        /**
         * The dependencies are captured once in the factory, and every ViewModel it creates shares
         * the same instances of them.
         */
        fun factory(
            clientRepository: ClientRepository,
            packageMutations: ClientPackageMutator,
            overviewReadSource: AccountingPackagesOverviewReadSource,
            clock: Clock,
            zoneIdProvider: ZoneIdProvider,
            computationDispatcher: CoroutineDispatcher,
            readPresenter: ClientPackageReadPresenter,
            retryCoordinator: ClientPackageReadRetryCoordinator,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The handle comes from the creation extras. The editor and detail adapters store
                // into this one handle, so their keys must not collide.
                val savedStateHandle = createSavedStateHandle()
                PackagesViewModel(
                    clientRepository = clientRepository,
                    packageMutations = packageMutations,
                    overviewReadSource = overviewReadSource,
                    clock = clock,
                    zoneIdProvider = zoneIdProvider,
                    computationDispatcher = computationDispatcher,
                    readPresenter = readPresenter,
                    retryCoordinator = retryCoordinator,
                    editorSavedState = SavedStateHandleClientPackageEditorSavedState(savedStateHandle),
                    detailSavedState = SavedStateHandleClientPackageDetailSavedState(savedStateHandle),
                )
            }
        }
    }
}
