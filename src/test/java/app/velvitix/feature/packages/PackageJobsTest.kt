/*
 * Tests the life of a client package on a MoneyTestStore: sale, usage, prior used units,
 * cancellation and the accounting overview. The helpers sell and useOnce set up data directly
 * through the package mutations and a raw store write. Each test then works through a state holder
 * or a mutation and checks the outcome against the ledger index. Amounts are in minor units, so
 * the sale price 500_000 puts the client's balance at -500_000, and a full reversal brings it back
 * to 0. Tests that start holders in runBlocking's scope cancel its children at the end so the test
 * can return.
 */
package app.velvitix.feature.packages

import android.app.Application
import app.velvitix.core.common.logging.WarningLogger
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.packages.ClientPackageEffectiveState
import app.velvitix.core.domain.time.DomainTime
import app.velvitix.feature.accounting.MoneyTestStore
import app.velvitix.feature.accounting.awaitState
import app.velvitix.feature.accounting.domain.CorrectLedgerAmountCommand
import app.velvitix.feature.packages.data.AccountingPackagesOverviewQueries
import app.velvitix.feature.packages.data.ClientPackageMutationOutcome
import app.velvitix.feature.packages.data.ClientPackageMutationRejection
import app.velvitix.feature.packages.domain.CancelClientPackageSaleCommand
import app.velvitix.feature.packages.domain.ClientPackageInput
import app.velvitix.feature.packages.domain.CreateClientPackageCommand
import app.velvitix.feature.packages.ui.AccountingPackagesOverviewStateHolder
import app.velvitix.feature.packages.ui.AccountingPackagesOverviewUiState
import app.velvitix.feature.packages.ui.ClientPackageDetailStateHolder
import app.velvitix.feature.packages.ui.ClientPackageDetailUiState
import app.velvitix.feature.packages.ui.ClientPackageEditorStateHolder
import app.velvitix.feature.packages.ui.ClientPackageEditorUiState
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PackageJobsTest {
    private val store = MoneyTestStore()

    @After
    fun close() = store.close()

    /** Sells a package of [totalUnits] for 5 000 ₽ and returns its id and its charge's id. */
    private suspend fun sell(
        client: Client,
        totalUnits: Int = 8,
        expiresAt: Instant? = null,
    ): Pair<UUID, UUID> {
        // Both ids are generated here so callers can look up the package and its ledger charge.
        val packageId = UUID.randomUUID()
        val chargeId = UUID.randomUUID()
        val input = ClientPackageInput(client.id, "Массаж", totalUnits, 500_000, purchasedAt = store.now, expiresAt = expiresAt)
        val result = store.packageMutations.create(CreateClientPackageCommand(packageId, chargeId, input))
        // The result's text is the assertion message, so a rejected sale shows why it failed.
        assertTrue(result.toString(), result is VelvitixTransactionResult.Committed)
        return packageId to chargeId
    }

    private suspend fun useOnce(client: Client, packageId: UUID) {
        // The appointment is completed, starts two hours before now and plans this package.
        // checkNotNull fails the test if createOrNull refuses the values.
        val appointment = checkNotNull(
            Appointment.createOrNull(
                id = UUID.randomUUID(), clientId = client.id, startsAt = store.now.minusSeconds(7_200),
                plannedPackageId = packageId, status = AppointmentStatus.COMPLETED, createdAt = store.now,
            ),
        )
        // The usage day comes from the appointment's start in the store's zone, and a null day
        // fails the test.
        val usage = checkNotNull(PackageUsage.createOrNull(UUID.randomUUID(), packageId, appointment.id, usedAt = checkNotNull(DomainTime.canonicalPackageDayOrNull(appointment.startsAt, store.zoneId)), createdAt = store.now))
        // The appointment and the usage that names it are inserted in the same write block.
        store.write {
            insertAppointment(appointment)
            insertPackageUsage(usage)
        }
    }

    @Test
    fun soldPackageIsChargedToTheClient() = runBlocking {
        val anna = store.addClient("Анна")
        // The editor is activated for one client, and a Ready state must arrive before fields are
        // changed.
        val editor = ClientPackageEditorStateHolder(store.clients, store.packageMutations, store.clock, store.zoneIdProvider, this)
        editor.activate(anna.id)
        editor.state.awaitState { it is ClientPackageEditorUiState.Ready }

        editor.updateTitle("Массаж спины")
        // The price 5000 becomes a charge of 500_000 minor units.
        editor.updatePrice("5000")
        editor.save()

        val saved = editor.state.awaitState { (it as? ClientPackageEditorUiState.Ready)?.savedPackageId != null } as ClientPackageEditorUiState.Ready
        val index = store.ledgerIndex()
        // single asserts that the sale created exactly one ledger entry for the client.
        val charge = index.entriesForClient(anna.id).single()
        assertEquals(ClientLedgerEntryKind.PACKAGE_CHARGE, charge.kind)
        assertEquals(saved.savedPackageId, charge.packageId)
        assertEquals(-500_000L, index.balanceMinor(anna.id))
        coroutineContext.cancelChildren()
    }

    @Test
    fun detailSetsPriorUsedUnitsThenCancelsTheSaleAndItsCharge() = runBlocking {
        val anna = store.addClient("Анна")
        val (packageId, chargeId) = sell(anna)
        // One package read feeds the detail holder its state, a retry reference and reads. Both
        // are activated on the same package id.
        val read = store.ClientPackageRead(this)
        val detail = ClientPackageDetailStateHolder(read.clientPackageReadState, read::retryClientPackage, read, store.packageMutations, this)
        read.activateClientPackage(packageId)
        detail.activate(packageId)
        // Editing waits for actionsEnabled, so no earlier operation is still running.
        detail.state.awaitState { it is ClientPackageDetailUiState.Ready && it.actionsEnabled }

        detail.openPriorUsedUnitsEditor()
        // With 2 prior used units of 8, 6 units remain, as asserted below.
        detail.changePriorUsedUnitsDraft(2)
        detail.confirmPriorUsedUnits()
        val withPrior = detail.state.awaitState {
            // The check requires actionsEnabled as well as the new value, so the save has fully
            // finished before cancellation starts.
            it is ClientPackageDetailUiState.Ready && it.actionsEnabled && it.content.clientPackage.priorUsedUnits == 2
        } as ClientPackageDetailUiState.Ready
        assertEquals(6, withPrior.content.balance?.remainingUnits)
        detail.openCancellationConfirmation()
        detail.confirmCancellation()

        // completedPackageId equal to the package id marks the cancellation as done.
        detail.state.awaitState { (it as? ClientPackageDetailUiState.Ready)?.completedPackageId == packageId }
        val cancelled = (read.clientPackageReadState.value.contentOrNull)?.clientPackage
        assertEquals(ClientPackageStatus.CANCELLED, cancelled?.status)
        val index = store.ledgerIndex()
        // The charge has exactly one direct correction, a reversal of +500_000, so the balance
        // goes from -500_000 back to 0.
        val reversal = index.directCorrectionsForEntry(chargeId).single()
        assertEquals(ClientLedgerEntryKind.CHARGE_REVERSAL, reversal.kind)
        assertEquals(500_000L, reversal.balanceDeltaMinor)
        assertEquals(0L, index.balanceMinor(anna.id))
        coroutineContext.cancelChildren()
    }

    @Test
    fun saleWithUsagesIsNotCancelledButAChargeCorrectedToZeroIs() = runBlocking {
        val anna = store.addClient("Анна")
        val (usedPackageId, _) = sell(anna)
        useOnce(anna, usedPackageId)
        // A package with a recorded usage is rejected with PackageHasUsages and is not cancelled.
        val refused = store.packageMutations.cancelSale(CancelClientPackageSaleCommand(usedPackageId, UUID.randomUUID()))
        assertEquals(VelvitixTransactionResult.Rejected(ClientPackageMutationRejection.PackageHasUsages), refused)

        val (freePackageId, chargeId) = sell(anna)
        // The second package has no usages, and its charge is corrected to zero before
        // cancellation is tried.
        store.ledgerMutations.correctAmount(CorrectLedgerAmountCommand(UUID.randomUUID(), chargeId, -500_000, 0))
        val cancelled = store.packageMutations.cancelSale(CancelClientPackageSaleCommand(freePackageId, UUID.randomUUID()))

        // With no usages and a zeroed charge, the sale commits with the CANCELLED outcome.
        assertEquals(ClientPackageMutationOutcome.CANCELLED, (cancelled as VelvitixTransactionResult.Committed).value.outcome)
    }

    @Test
    fun overviewCountsRemainingUnitsAndMarksExpiredPackages() = runBlocking {
        val anna = store.addClient("Анна")
        // 4 units with one usage leave 3 remaining.
        val (activeId, _) = sell(anna, totalUnits = 4)
        useOnce(anna, activeId)
        // The package expires two days (2 × 86_400 seconds) before now, so it must show as
        // EXPIRED.
        val (expiredId, _) = sell(anna, expiresAt = store.now.minusSeconds(2 * 86_400))
        // The overview reads the store's database through its DAOs and drops warnings.
        // SharingStarted.Eagerly starts the shared state at once, so a Ready value arrives without
        // another subscriber.
        val overview = AccountingPackagesOverviewStateHolder(
            readSource = AccountingPackagesOverviewQueries(
                store.database, store.database.clientPackageDao(), store.database.clientDao(), store.database.packageUsageDao(), Dispatchers.Default,
            ),
            logger = WarningLogger { _, _ -> },
            clock = store.clock,
            zoneIdProvider = store.zoneIdProvider,
            coroutineScope = this,
            computationDispatcher = Dispatchers.Default,
            sharingStarted = SharingStarted.Eagerly,
        )

        val ready = overview.accountingPackagesOverviewState.awaitState { it is AccountingPackagesOverviewUiState.Ready } as AccountingPackagesOverviewUiState.Ready

        // Items are keyed by package id, and getValue fails the test if a sold package is missing.
        val items = ready.content.items.associateBy { it.packageId }
        assertEquals(3, items.getValue(activeId).balance.remainingUnits)
        assertEquals(ClientPackageEffectiveState.ACTIVE, items.getValue(activeId).effectiveState)
        assertEquals(ClientPackageEffectiveState.EXPIRED, items.getValue(expiredId).effectiveState)
        coroutineContext.cancelChildren()
    }
}
