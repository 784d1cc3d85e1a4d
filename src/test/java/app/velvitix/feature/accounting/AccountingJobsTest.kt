/*
 * Checks the money screens end to end over one in-memory MoneyTestStore: the accounting dashboard,
 * the operations list, the payment editor and the ledger entry detail. Each test seeds data
 * through the store's mutations and builds a state holder in the runBlocking scope with eager
 * sharing. It waits through awaitState for the state it expects, then reads figures in minor
 * units, 100 to the ruble, often from store.ledgerIndex. Eager sharing launches collectors as
 * children of runBlocking, so every test ends by cancelling those children; otherwise runBlocking
 * would never return.
 */
package app.velvitix.feature.accounting

import android.app.Application
import app.velvitix.core.common.logging.WarningLogger
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.feature.accounting.data.AccountingDashboardQueries
import app.velvitix.feature.accounting.data.AccountingDashboardReadSource
import app.velvitix.feature.accounting.data.AccountingOperationsContextQueries
import app.velvitix.feature.accounting.data.AccountingRecentOperationContextQueries
import app.velvitix.feature.accounting.data.RoomAccountingCompletedAppointmentCountSource
import app.velvitix.feature.accounting.domain.AccountingOperationItem
import app.velvitix.feature.accounting.domain.ClientAccountingRequest
import app.velvitix.feature.accounting.domain.RecordPaymentCommand
import app.velvitix.feature.accounting.ui.AccountingDashboardStateHolder
import app.velvitix.feature.accounting.ui.AccountingDashboardUiState
import app.velvitix.feature.accounting.ui.AccountingOperationsStateHolder
import app.velvitix.feature.accounting.ui.AccountingOperationsUiState
import app.velvitix.feature.accounting.ui.AccountingRecentOperationContent
import app.velvitix.feature.accounting.ui.LedgerEntryDetailOperation
import app.velvitix.feature.accounting.ui.LedgerEntryDetailStateHolder
import app.velvitix.feature.accounting.ui.LedgerEntryDetailUiState
import app.velvitix.feature.accounting.ui.PaymentEditorStateHolder
import app.velvitix.feature.accounting.ui.PaymentEditorUiState
import app.velvitix.feature.accounting.ui.PaymentEditorValidation
import app.velvitix.feature.expenses.domain.CreateExpenseCommand
import app.velvitix.feature.expenses.domain.ExpenseInput
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountingJobsTest {
    /**
     * A fresh store for each test instance; its database is closed after every test.
     */
    private val store = MoneyTestStore()
    private val database = store.database
    /**
     * Discards every warning.
     */
    private val logger = WarningLogger { _, _ -> }

    @After
    fun close() = store.close()

    /** Yesterday's appointment charged 3 000 ₽, a 1 000 ₽ payment now and a 500 ₽ expense an hour ago. */
    private suspend fun monthWithMoney(): Client {
        val anna = store.addClient("Анна")
        store.addCompletedAppointment(anna, priceMinor = 300_000)
        // The payment is recorded at the store's fixed now, through the same ledger mutations the
        // editors use.
        store.ledgerMutations.recordPayment(RecordPaymentCommand(UUID.randomUUID(), anna.id, 100_000, store.now))
        store.expenseMutations.create(
            CreateExpenseCommand(UUID.randomUUID(), ExpenseInput("Аренда", 50_000, store.now.minusSeconds(3_600))),
        )
        return anna
    }

    /**
     * Builds the dashboard holder in the calling scope, so its work stops when the test cancels
     * that scope's children; the read source can be swapped, as the retry test does, to count
     * reads.
     */
    private fun CoroutineScope.dashboard(queries: AccountingDashboardReadSource = dashboardQueries()) = AccountingDashboardStateHolder(
        queries = queries,
        recentContextSource = AccountingRecentOperationContextQueries(
            database, database.clientDao(), database.appointmentDao(), database.clientPackageDao(),
        ),
        sharedReadPresenter = store.dashboardSharedRead(this),
        logger = logger,
        clock = store.clock,
        zoneIdProvider = store.zoneIdProvider,
        coroutineScope = this,
        computationDispatcher = Dispatchers.Default,
        initialLocale = Locale.forLanguageTag("ru"),
        sharingStarted = SharingStarted.Eagerly,
    )

    private fun dashboardQueries() =
        AccountingDashboardQueries(store.clients, RoomAccountingCompletedAppointmentCountSource(database.appointmentDao()))

    @Test
    fun dashboardShowsTheMonthsMoneyDebtorsAndRecentOperations() = runBlocking {
        val anna = monthWithMoney()

        // Waits for all three recent operations: the charge, the payment and the expense.
        val ready = dashboard().state.awaitState {
            it is AccountingDashboardUiState.Ready && it.content.recentOperations.size == 3
        } as AccountingDashboardUiState.Ready

        val projection = ready.content.projection
        assertEquals(300_000L, projection.chargeMinor)
        assertEquals(100_000L, projection.incomeMinor)
        assertEquals(50_000L, projection.expenseMinor)
        // Worked figures: income 100 000 minus expense 50 000 gives a net of 50 000, and the 300
        // 000 charge less the 100 000 payment leaves 200 000 of debt.
        assertEquals(50_000L, projection.netMinor)
        assertEquals(1L, projection.completedAppointmentCount)
        assertEquals(200_000L, projection.debtMinor)
        assertEquals(listOf(anna.id), projection.debtClients.map { it.client.id })
        val ledgerRows = ready.content.recentOperations.filterIsInstance<AccountingRecentOperationContent.Ledger>()
        // Both ledger rows, the charge and the payment, resolve to the same client's name.
        assertEquals(listOf("Анна", "Анна"), ledgerRows.map { it.client?.name })
        coroutineContext.cancelChildren()
    }

    @Test
    fun dashboardRetryReadsThePeriodAgain() = runBlocking {
        monthWithMoney()
        val queries = dashboardQueries()
        var reads = 0
        // Wraps the real queries and counts each observe call as one read of the period.
        val counting = object : AccountingDashboardReadSource {
            override fun observe(window: app.velvitix.core.domain.time.InstantInterval) = queries.observe(window).also { reads++ }
        }
        val holder = dashboard(counting)
        holder.state.awaitState { it is AccountingDashboardUiState.Ready }
        // Reads made by the first load; retry has to add at least one more.
        val readsBeforeRetry = reads

        holder.retry()

        // Polls every 10 ms until the count grows, and fails with a timeout if retry never reads
        // again.
        withTimeout(MoneyTestStore.TIMEOUT_MILLIS) { while (reads == readsBeforeRetry) delay(10) }
        coroutineContext.cancelChildren()
    }

    @Test
    fun operationsListPaymentsChargesAndExpensesNewestFirst() = runBlocking {
        monthWithMoney()
        val holder = AccountingOperationsStateHolder(
            contextSource = AccountingOperationsContextQueries(
                database, database.clientDao(), database.appointmentDao(), database.clientPackageDao(), Dispatchers.Default,
            ),
            sharedReadPresenter = store.dashboardSharedRead(this),
            logger = logger,
            coroutineScope = this,
            computationDispatcher = Dispatchers.Default,
            sharingStarted = SharingStarted.Eagerly,
        )

        val ready = holder.state.awaitState { it is AccountingOperationsUiState.Ready } as AccountingOperationsUiState.Ready

        // Ledger rows are named by their primary entry's kind and expense rows by EXPENSE, so the
        // order can be compared as one list.
        val kinds = ready.content.operations.map { operation ->
            when (operation) {
                is AccountingRecentOperationContent.Ledger -> operation.item.primaryEntry.kind.name
                is AccountingRecentOperationContent.Expense -> "EXPENSE"
            }
        }
        // Expected order: the payment at now, the expense from an hour earlier, then the
        // appointment charge.
        assertEquals(listOf("PAYMENT", "EXPENSE", "APPOINTMENT_CHARGE"), kinds)
        coroutineContext.cancelChildren()
    }

    @Test
    fun paymentForAnAppointmentIsLinkedToItAndLowersTheClientsDebt() = runBlocking {
        val anna = store.addClient("Анна")
        val appointment = store.addCompletedAppointment(anna, priceMinor = 300_000)
        // The editor reads client accounting through this read and saves through the store's
        // ledger mutations, so the read has to be activated for the request the editor needs.
        val read = store.ClientAccountingRead(this)
        val editor = PaymentEditorStateHolder(read.clientAccountingReadState, read::retryClientAccounting, read, store.ledgerMutations, store.clock, store.zoneIdProvider, this)
        // The read is activated for this client and appointment before the editor, and the wait
        // also requires the fixed appointment context to be loaded.
        read.activateClientAccounting(ClientAccountingRequest.PaymentForClient(anna.id, appointment.id))
        editor.activate(anna.id, appointment.id)
        editor.state.awaitState { it is PaymentEditorUiState.Ready && it.fixedAppointmentContext != null }

        // 1500 rubles becomes 150 000 minor units.
        editor.updateAmount("1500")
        editor.save()

        val saved = editor.state.awaitState { (it as? PaymentEditorUiState.Ready)?.savedEntryId != null } as PaymentEditorUiState.Ready
        val index = store.ledgerIndex()
        val payment = index.entry(checkNotNull(saved.savedEntryId))!!
        assertEquals(ClientLedgerEntryKind.PAYMENT, payment.kind)
        // The payment's delta is positive, so against the charge it raises the balance from −300
        // 000 to −150 000.
        assertEquals(150_000L, payment.balanceDeltaMinor)
        assertEquals(appointment.id, payment.appointmentId)
        // Balance after the 3 000 ₽ charge and the 1 500 ₽ payment.
        assertEquals(-150_000L, index.balanceMinor(anna.id))
        coroutineContext.cancelChildren()
    }

    @Test
    fun generalPaymentIsRecordedForTheClientPickedInTheEditor() = runBlocking {
        val anna = store.addClient("Анна")
        val read = store.ClientAccountingRead(this)
        val editor = PaymentEditorStateHolder(read.clientAccountingReadState, read::retryClientAccounting, read, store.ledgerMutations, store.clock, store.zoneIdProvider, this)
        // The general editor starts with no client; picking one and activating the read for that
        // client fills the content the wait looks for.
        editor.activateGeneral()

        editor.selectClient(anna.id)
        read.activateClientAccounting(ClientAccountingRequest.PaymentForClient(anna.id))
        editor.state.awaitState { (it as? PaymentEditorUiState.Ready)?.content?.client?.id == anna.id }
        // 700 rubles becomes 70 000 minor units.
        editor.updateAmount("700")
        editor.save()

        val saved = editor.state.awaitState { (it as? PaymentEditorUiState.Ready)?.savedEntryId != null } as PaymentEditorUiState.Ready
        val payment = store.ledgerIndex().entry(checkNotNull(saved.savedEntryId))!!
        assertEquals(anna.id, payment.clientId)
        assertEquals(70_000L, payment.balanceDeltaMinor)
        coroutineContext.cancelChildren()
    }

    @Test
    fun paymentAmountBlankZeroTooLargeOrBeyondKopecksIsRefused() = runBlocking {
        val anna = store.addClient("Анна")
        val read = store.ClientAccountingRead(this)
        val editor = PaymentEditorStateHolder(read.clientAccountingReadState, read::retryClientAccounting, read, store.ledgerMutations, store.clock, store.zoneIdProvider, this)
        read.activateClientAccounting(ClientAccountingRequest.PaymentForClient(anna.id))
        editor.activate(anna.id)
        editor.state.awaitState { it is PaymentEditorUiState.Ready && it.content != null }

        // Blank, zero written two ways, an amount over the limit and a third decimal digit; each
        // save leaves INVALID_AMOUNT, and the amount is the assertion message, so a failure names
        // its input.
        for (amount in listOf("", "0", "0,00", "100000001", "10,005")) {
            editor.updateAmount(amount)
            editor.save()
            assertEquals(amount, PaymentEditorValidation.INVALID_AMOUNT, (editor.state.value as PaymentEditorUiState.Ready).validation)
        }
        // A space as thousands separator and a comma with one decimal digit: 1 000,5 is 1 000.50
        // rubles, or 100 050 minor units.
        editor.updateAmount("1 000,5")
        editor.save()

        val saved = editor.state.awaitState { (it as? PaymentEditorUiState.Ready)?.savedEntryId != null } as PaymentEditorUiState.Ready
        assertEquals(100_050L, store.ledgerIndex().entry(checkNotNull(saved.savedEntryId))!!.balanceDeltaMinor)
        coroutineContext.cancelChildren()
    }

    @Test
    fun correctionAppendsTheDifferenceAndReversalNegatesTheCorrectedAmount() = runBlocking {
        val anna = store.addClient("Анна")
        val paymentId = UUID.randomUUID()
        // A 1 000 ₽ payment with a known id, so the detail holder can be opened on it.
        store.ledgerMutations.recordPayment(RecordPaymentCommand(paymentId, anna.id, 100_000, store.now))
        val read = store.ClientAccountingRead(this)
        val detail = LedgerEntryDetailStateHolder(read.clientAccountingReadState, read::retryClientAccounting, read, store.ledgerMutations, store.zoneIdProvider, this)
        read.activateClientAccounting(ClientAccountingRequest.LedgerEntry(paymentId))
        detail.activate(paymentId)
        detail.state.awaitState { it is LedgerEntryDetailUiState.Ready && it.canCorrectAmount }

        detail.openAmountCorrection()
        // Correcting 100 000 to 80 000 appends an adjustment of −20 000 and leaves the payment
        // itself unchanged.
        detail.updateCorrectionAmount("800")
        detail.saveAmountCorrection()
        detail.state.awaitState { it is LedgerEntryDetailUiState.Ready && it.canReverse && it.detail.item.hasCorrections }
        detail.openReversalConfirmation()
        // The reversal negates the corrected 80 000, not the original amount, so 100 000 − 20 000
        // − 80 000 leaves the balance at zero.
        detail.confirmReversal()
        // Waits until the detail is idle again and shows an active reversal.
        detail.state.awaitState {
            it is LedgerEntryDetailUiState.Ready && it.operation == LedgerEntryDetailOperation.Idle &&
                it.detail.actions.targetState?.activeReversal != null
        }

        val index = store.ledgerIndex()
        val corrections = index.directCorrectionsForEntry(paymentId).associate { it.kind to it.balanceDeltaMinor }
        assertEquals(mapOf(ClientLedgerEntryKind.PAYMENT_ADJUSTMENT to -20_000L, ClientLedgerEntryKind.PAYMENT_REVERSAL to -80_000L), corrections)
        assertEquals(0L, index.balanceMinor(anna.id))
        coroutineContext.cancelChildren()
    }
}
