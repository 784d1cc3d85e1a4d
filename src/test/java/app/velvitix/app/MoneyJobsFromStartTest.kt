package app.velvitix.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import app.velvitix.R
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.ExpenseHistoryLoad
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.expenses.ExpenseHistoryItem
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.feature.accounting.domain.RecordPaymentCommand
import app.velvitix.feature.expenses.domain.CreateExpenseCommand
import app.velvitix.feature.expenses.domain.ExpenseInput
import app.velvitix.feature.packages.domain.ClientPackageInput
import app.velvitix.feature.packages.domain.CreateClientPackageCommand
import app.velvitix.stubs.auth.AuthStandInServer
import java.time.Instant
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The money jobs from the start: MainActivity on a fresh install, expenses turned on in
 * onboarding (packages are on by default), a client made in the clients tab, then each job through
 * the accounting, client and package screens (native graphics: see [AppDriver]).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MoneyJobsFromStartTest {
    /**
     * An empty rule: it hosts no content of its own and attaches to the activity AppDriver
     * launches.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * Built when JUnit creates the test instance, which happens after startStandIns has run, so
     * the lateinit server is already set; reading it any earlier would throw.
     */
    private val app = AppDriver(composeRule, server)
    /**
     * A getter, so the application's container is looked up at each use, after launch, rather than
     * once when the instance is built.
     */
    private val persistence get() = app.application.appContainer.persistence

    @Before
    fun launch() = app.launch()

    @After
    fun close() = app.close()

    /** Registers and goes through onboarding with expenses turned on; ends on Today. */
    private fun startWithExpenses(email: String) {
        app.register(email)
        app.click("onboarding-continue")
        // Expenses is the only onboarding choice changed, and packages keep their default. The
        // continue taps step through the pages in order, and waiting for today-screen makes sure
        // onboarding has closed before the caller's next click.
        app.click("onboarding-expenses")
        app.click("onboarding-continue")
        app.click("onboarding-continue")
        app.click("onboarding-complete")
        app.awaitTag("today-screen")
    }

    /** Makes a client in the clients tab; returns the saved client. */
    private fun addClient(name: String): Client {
        app.click("root-tab-clients")
        app.click("clients-create-action")
        app.type("client-editor-name", name)
        app.click("client-editor-save")
        // Waiting for the name in the list lets the save reach the store before the repository is
        // read. single fails if no active client, or more than one, has the name, so each test
        // uses its own name.
        app.await(hasTestTag("clients-list") and hasAnyDescendant(hasText(name)))
        return read(persistence.clientRepository.observeActive()).single { it.name == name }
    }

    private fun openClient(client: Client) {
        app.click("root-tab-clients")
        // Rows are tagged by client id, so the right row is found even when several clients are
        // listed.
        app.click("client-row-${client.id}")
        app.awaitTag("client-detail-screen")
    }

    private fun openClientHistory(section: Int) {
        // The history section and its sub-tab are matched by label text taken from resources, so
        // the match follows the app's current strings.
        app.click(hasText(app.application.getString(R.string.client_detail_section_history)))
        app.click(hasText(app.application.getString(section)))
    }

    private fun replace(tag: String, text: String) {
        // Waits for the field, then replaces its whole prefilled value rather than adding to it.
        app.awaitTag(tag)
        composeRule.onNodeWithTag(tag).performTextReplacement(text)
    }

    /**
     * A node tagged [tag] that shows [minor] in full or in whole rubles ("1 500,00 ₽" or "1 500 ₽" for 150 000),
     * with a minus sign exactly when [minor] is negative.
     */
    private fun showsAmount(tag: String, minor: Long) =
        shows(
            tag,
            SemanticsMatcher("shows $minor") { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text ->
                    val digits = text.text.filter(Char::isDigit).trimStart('0').ifEmpty { "0" }
                    // The ASCII hyphen and the Unicode minus both count as a sign. For 150_000,
                    // the text "1 500,00 ₽" keeps the digits "150000", which equal the full
                    // amount. The text "1 500 ₽" keeps "1500", which is accepted because 150_000 %
                    // 100 == 0 and 150_000 / 100 is 1500. For 0, "0,00" trims to an empty string,
                    // and ifEmpty turns it back into "0". A count like 6 matches only the full
                    // form, because 6 % 100 is not zero.
                    val negative = text.text.any { it == '-' || it == '\u2212' }
                    negative == (minor < 0) &&
                        (digits == "${abs(minor)}" || (minor % 100 == 0L && digits == "${abs(minor) / 100}"))
                }
            },
        )

    /**
     * Matches when the tagged node itself or any of its descendants carries the text, since a
     * value can be drawn by a child inside the tagged container.
     */
    private fun shows(tag: String, text: SemanticsMatcher) = hasTestTag(tag) and (text or hasAnyDescendant(text))

    /**
     * Takes only the first emission. A result other than Success fails the test with a
     * ClassCastException instead of waiting for a later value.
     */
    private fun <T> read(flow: Flow<EntityMappingResult<T>>): T =
        (runBlocking { flow.first() } as EntityMappingResult.Success).value

    /**
     * Sorted by creation time, so assertions can compare kinds and deltas in the order the entries
     * were made.
     */
    private fun ledger(client: Client): List<ClientLedgerEntry> =
        read(persistence.clientLedgerRepository.observeForClient(client.id)).sortedBy { it.createdAt }

    private fun packages(client: Client): List<ClientPackage> =
        read(persistence.clientPackageRepository.observeForClient(client.id))

    /**
     * Skips emissions that are still loading and takes the first Ready one. Its index lists each
     * expense with its current version and its earlier ones.
     */
    private fun expenses(): List<ExpenseHistoryItem> =
        (runBlocking { persistence.expenseRepository.observeHistory().first { it is ExpenseHistoryLoad.Ready } } as ExpenseHistoryLoad.Ready).index.items

    /** Now, to the millisecond the store keeps. */
    private fun now(): Instant = Instant.ofEpochMilli(System.currentTimeMillis())

    /**
     * Records a payment through the mutation layer, bypassing the UI. It uses a fresh id that the
     * caller then uses to build the entry's row tag. Any result other than Committed fails the
     * test, with the result in the message.
     */
    private fun recordPayment(client: Client, amountMinor: Long): UUID {
        val id = UUID.randomUUID()
        val result = runBlocking { persistence.clientLedgerMutations.recordPayment(RecordPaymentCommand(id, client.id, amountMinor, now())) }
        assertTrue("$result", result is VelvitixTransactionResult.Committed)
        return id
    }

    /** A payment from the client: it shows in the client's balance and ledger. */
    @Test
    fun paymentFromTheClientShowsInItsBalanceAndLedger() {
        startWithExpenses("payment@example.org")
        val client = addClient("Анна Смирнова")
        openClient(client)
        app.click(hasText(app.application.getString(R.string.client_detail_record_payment)))
        // Typed in whole rubles: 1500 is stored as 150_000 minor units, a positive delta that puts
        // the client in prepayment.
        app.type("payment-amount-field", "1500")
        app.click("payment-editor-save")
        app.awaitTag("client-detail-screen")
        app.awaitText(R.string.client_detail_balance_prepayment)

        // single also proves that the save wrote exactly one ledger entry.
        val payment = ledger(client).single()
        assertEquals(ClientLedgerEntryKind.PAYMENT to 150_000L, payment.kind to payment.balanceDeltaMinor)
        openClientHistory(R.string.client_detail_history_ledger)
        // The history list is lazy, so the entry's row must be scrolled into composition before it
        // can be clicked.
        app.scrollTo("client-detail-history-list", "client-ledger-entry-${payment.id}")
        app.click("client-ledger-entry-${payment.id}")
        app.awaitTag("ledger-entry-detail-screen")
    }

    /** A payment without a client: the accounting tab's payment picks its client in the editor. */
    @Test
    fun generalPaymentPicksItsClient() {
        startWithExpenses("general-payment@example.org")
        val client = addClient("Ольга Петрова")
        app.click("root-tab-accounting")
        app.click("accounting-add-menu")
        app.click("accounting-add-payment")
        // This entry point starts without a client. The change button opens the picker, and
        // picking a client returns to the editor.
        app.click("payment-change-client-button")
        app.click("payment-client-${client.id}")
        app.awaitTag("payment-editor-screen")
        app.type("payment-amount-field", "800")
        app.click("payment-editor-save")
        app.awaitTag("accounting-dashboard-screen")

        // The typed 800 becomes 80_000 minor units, stored as the client's only entry.
        assertEquals(listOf(80_000L), ledger(client).map { it.balanceDeltaMinor })
    }

    /** A payment is corrected to a new amount, then reversed; the balance ends at zero. */
    @Test
    fun ledgerEntryIsCorrectedThenReversed() {
        startWithExpenses("ledger@example.org")
        val client = addClient("Мария Иванова")
        val paymentId = recordPayment(client, 100_000)
        openClient(client)
        openClientHistory(R.string.client_detail_history_ledger)
        app.scrollTo("client-detail-history-list", "client-ledger-entry-$paymentId")
        app.click("client-ledger-entry-$paymentId")
        app.click("ledger-correct-amount")
        // The correction gives the new total, 2000 rubles, not the difference.
        replace("ledger-correction-amount", "2000")
        app.click("ledger-correction-save")
        // Waits for the correction's label on the detail before reversing.
        app.awaitText("Корректировка оплаты")
        app.scrollTo("ledger-entry-detail-list", "ledger-reverse-entry")
        app.click("ledger-reverse-entry")
        app.click("ledger-reversal-confirm")
        // The entry now shows as reversed, its history with the correction and the reversal.
        app.awaitText("Отмена оплаты")

        val entries = ledger(client)
        assertEquals(
            listOf(ClientLedgerEntryKind.PAYMENT, ClientLedgerEntryKind.PAYMENT_ADJUSTMENT, ClientLedgerEntryKind.PAYMENT_REVERSAL),
            entries.map { it.kind },
        )
        // Traced through: the payment adds 100_000. The correction to 200_000 adds the difference,
        // 200_000 - 100_000 = 100_000. The reversal removes the whole corrected 200_000. The
        // deltas sum to zero, which is the final balance.
        assertEquals(listOf(100_000L, 100_000L, -200_000L), entries.map { it.balanceDeltaMinor })
    }

    /** This month's payment and expense on the dashboard, none a month back, both in the operations list. */
    @Test
    fun dashboardAndOperationsShowThePeriodsMoney() {
        startWithExpenses("dashboard@example.org")
        val client = addClient("Елена Кузнецова")
        val paymentId = recordPayment(client, 100_000)
        val expenseId = UUID.randomUUID()
        // The 40_000 expense is also dated now, so it falls in the same period as the payment.
        val result = runBlocking { persistence.expenseMutations.create(CreateExpenseCommand(expenseId, ExpenseInput("Аренда", 40_000, now()))) }
        assertTrue("$result", result is VelvitixTransactionResult.Committed)
        app.click("root-tab-accounting")
        app.await(showsAmount("accounting-metric-paid", 100_000))
        app.await(showsAmount("accounting-metric-expenses", 40_000))
        // Profit is paid minus expenses: 100_000 - 40_000 = 60_000.
        app.await(showsAmount("accounting-profit", 60_000))
        app.scrollTo("accounting-dashboard-list", "accounting-operation-$paymentId")

        // The previous period holds neither record, so paid reads zero. Next period then returns
        // to the current one before the full operations list is opened.
        app.click("accounting-previous-period")
        app.await(showsAmount("accounting-metric-paid", 0))
        app.click("accounting-next-period")
        app.click("accounting-open-operations")
        app.scrollTo("accounting-operations-list", "accounting-operation-$paymentId")
        app.scrollTo("accounting-operations-list", "accounting-expense-$expenseId")
        // An expense is an outflow: it shows once negated.
        app.await(showsAmount("accounting-expense-$expenseId", -40_000))
    }

    /** An expense added from the dashboard, corrected, then cancelled; its history keeps the versions. */
    @Test
    fun expenseIsAddedCorrectedAndCancelled() {
        startWithExpenses("expense@example.org")
        app.click("root-tab-accounting")
        app.click("accounting-add-menu")
        app.click("accounting-add-expense")
        app.type("expense-create-title-field", "Аренда")
        // 500 rubles, stored as 50_000.
        app.type("expense-create-amount-field", "500")
        app.click("expense-create-save")
        app.awaitTag("accounting-dashboard-screen")
        // single holds because the fresh account has no other expense.
        val created = expenses().single().current
        assertEquals("Аренда" to 50_000L, created.title to created.amountMinor)

        app.scrollTo("accounting-dashboard-list", "accounting-expense-${created.id}")
        app.click("accounting-expense-${created.id}")
        app.click("expense-correct-action")
        // Raises the amount to 700 rubles. The detail then shows 700 inside its formatted amount.
        replace("expense-amount-field", "700")
        app.click("expense-save-correction")
        app.awaitTag("expense-detail-screen")
        app.await(hasText("700", substring = true))
        app.scrollTo("expense-detail-list", "expense-cancel-action")
        app.click("expense-cancel-action")
        app.click("expense-cancellation-confirm")
        app.awaitText(R.string.expense_detail_before_cancellation)

        val history = expenses().single()
        // The correction keeps the first version in previous. Cancelling marks the current version
        // voided instead of removing it, so 70_000 survives with isVoided true.
        assertEquals(listOf(50_000L), history.previous.map { it.amountMinor })
        assertEquals(70_000L to true, history.current.amountMinor to history.current.isVoided)
    }

    /** A package sold from the client shows in its packages and in the overview, with its charge. */
    @Test
    fun packageSoldToTheClientShowsInItsPackagesAndTheOverview() {
        startWithExpenses("package@example.org")
        val client = addClient("Ирина Соколова")
        openClient(client)
        app.click(hasText(app.application.getString(R.string.client_detail_add_package)))
        app.type("package-title-field", "Массаж")
        // Only title and price are typed. The unit count, left as the editor offered it, is
        // asserted below as 8.
        app.type("package-price-field", "4000")
        app.click("package-editor-save")
        app.awaitTag("client-detail-screen")
        // The sale charges the client, so the balance turns to debt.
        app.awaitText(R.string.client_detail_balance_debt)

        val sold = packages(client).single()
        // 4000 rubles is 400_000 minor units, and the package charge is that price negated in the
        // ledger.
        assertEquals(listOf("Массаж", 8, 400_000L), listOf(sold.title, sold.totalUnits, sold.referencePriceMinor))
        assertEquals(listOf(ClientLedgerEntryKind.PACKAGE_CHARGE to -400_000L), ledger(client).map { it.kind to it.balanceDeltaMinor })
        openClientHistory(R.string.client_detail_history_packages)
        app.scrollTo("client-detail-history-list", "client-package-${sold.id}")
        app.click("root-tab-accounting")
        app.click("accounting-open-packages")
        app.scrollTo("accounting-packages-list", "accounting-package-${sold.id}")
    }

    /** The package detail sets two units used before the app, then cancels the sale and its charge. */
    @Test
    fun packageDetailSetsPriorUnitsThenCancelsTheSale() {
        startWithExpenses("package-detail@example.org")
        val client = addClient("Дарья Орлова")
        val packageId = UUID.randomUUID()
        val input = ClientPackageInput(client.id, "Массаж", 8, 400_000, purchasedAt = now())
        // Creates the 8-unit package through the mutation layer rather than through the editor.
        runBlocking { persistence.clientPackageMutations.create(CreateClientPackageCommand(packageId, UUID.randomUUID(), input)) }
        openClient(client)
        openClientHistory(R.string.client_detail_history_packages)
        app.scrollTo("client-detail-history-list", "client-package-$packageId")
        app.click("client-package-$packageId")
        app.click("client-package-prior-units")
        // Two taps set two prior units, so the detail shows 8 - 2 = 6 remaining.
        app.click("client-package-prior-units-increase")
        app.click("client-package-prior-units-increase")
        app.click("client-package-prior-units-save")
        app.await(showsAmount("client-package-detail-remaining", 6))
        assertEquals(2, packages(client).single().priorUsedUnits)

        app.scrollTo("client-package-detail-list", "client-package-cancel-sale")
        app.click("client-package-cancel-sale")
        app.click("client-package-cancel-confirm")
        // A cancelled sale closes the detail.
        app.awaitTag("client-detail-screen")
        // Cancelling keeps the package with CANCELLED status. It adds a CHARGE_REVERSAL after the
        // original charge rather than deleting the charge.
        assertEquals(ClientPackageStatus.CANCELLED, packages(client).single().status)
        assertEquals(
            listOf(ClientLedgerEntryKind.PACKAGE_CHARGE, ClientLedgerEntryKind.CHARGE_REVERSAL),
            ledger(client).map { it.kind },
        )
    }

    companion object {
        private lateinit var server: AuthStandInServer

        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            // Runs before any test instance exists, which the app field initializer relies on.
            server = AppStandIns.start()
        }

        /**
         * Stops the shared server after the last test of the class.
         */
        @AfterClass
        @JvmStatic
        fun stopStandIns() = AppStandIns.stop(server)
    }
}
