/*
 * Renders the client detail destination with the Compose test rule over a MoneyTestStore database
 * and exercises it as a user would. It covers the balance and ledger tab, the packages tab, and
 * the call, message, archive and restore actions. showDetail builds the root-side holders and
 * wraps them in one object that acts as both presenter and retry coordinator. It hands that object
 * to a ClientsViewModel, which becomes the presenter the destination gets. Rows are seeded before
 * showDetail, and waits poll the semantics tree for up to 10 seconds because holders load on
 * background dispatchers.
 */
package app.velvitix.feature.clients.ui

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.velvitix.app.environment.ClientDetailStateHolder
import app.velvitix.app.environment.ClientLedgerIndexStateHolder
import app.velvitix.app.environment.DeviceSettingsStateHolder
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.RoomAppointmentRepository
import app.velvitix.core.data.repository.RoomClientLedgerRepository
import app.velvitix.core.data.repository.RoomClientPackageRepository
import app.velvitix.core.data.repository.RoomClientRepository
import app.velvitix.core.data.repository.RoomPackageUsageRepository
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.designsystem.VelvitixTheme
import app.velvitix.core.domain.model.Client
import app.velvitix.core.preferences.DataStoreDeviceSettingsRepository
import app.velvitix.core.preferences.velvitixSettingsDataStore
import app.velvitix.core.presentation.money.RubleAmountFormatter
import app.velvitix.feature.accounting.MoneyTestStore
import app.velvitix.feature.accounting.domain.RecordPaymentCommand
import app.velvitix.feature.clients.data.ClientDetailQueries
import app.velvitix.feature.clients.data.ClientMutations
import app.velvitix.feature.clients.data.ClientQueries
import app.velvitix.feature.clients.domain.ClientInput
import app.velvitix.feature.clients.platform.AndroidClientCommunicationLauncher
import app.velvitix.feature.packages.domain.ClientPackageInput
import app.velvitix.feature.packages.domain.CreateClientPackageCommand
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The client detail screen on the root view model's detail read (ledger index, settings, detail
 * holders) and the clients view model, as MainActivity joins them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClientDetailDestinationTest {
    /**
     * JUnit requires rule fields to be public, hence the getter target; each test sets content
     * once.
     */
    @get:Rule
    val composeRule = createComposeRule()

    private val store = MoneyTestStore()
    /**
     * Root holders launch here. The scope is cancelled before the store closes, so no job outlives
     * the database.
     */
    private val rootScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Client mutations run on the store's transaction runner, so they write to the same database
     * as the ledger and package mutations.
     */
    private val clientMutations = ClientMutations(store.runner, UUID::randomUUID)
    private val clientRepository = RoomClientRepository(store.database.clientDao())

    @After
    fun close() {
        rootScope.cancel()
        store.close()
    }

    /**
     * Creates the client synchronously; the cast fails the test unless the transaction committed.
     */
    private fun createClient(): Client = runBlocking {
        (clientMutations.create(ClientInput("Анна Петрова", phone = "+7 999 123-45-67")) as VelvitixTransactionResult.Committed).value
    }

    private fun showDetail(client: Client, startActivity: (Intent) -> Unit, opened: MutableList<UUID> = mutableListOf()) {
        val database = store.database
        // The ledger index and settings holders both run in rootScope and feed their state into
        // the detail holder.
        val ledger = ClientLedgerIndexStateHolder(RoomClientLedgerRepository(database.clientLedgerEntryDao(), Dispatchers.Default), rootScope)
        val settings = DeviceSettingsStateHolder(
            DataStoreDeviceSettingsRepository(RuntimeEnvironment.getApplication().velvitixSettingsDataStore),
            rootScope,
        )
        val detailQueries = ClientDetailQueries(
            clientRepository,
            RoomAppointmentRepository(database.appointmentDao()),
            RoomClientPackageRepository(database.clientPackageDao()),
            RoomPackageUsageRepository(database.packageUsageDao()),
        )
        // The detail holder combines the four queries with the ledger and settings states and uses
        // the store's clock and zone.
        val detail = ClientDetailStateHolder(detailQueries, { _, _ -> }, ledger.state, settings.state, rootScope, store.clock, store.zoneIdProvider, Dispatchers.Default)
        // One object plays both roles ClientsViewModel takes, forwarding each call to the detail
        // holder.
        val root = object : ClientDetailPresenter, ClientDetailRetryCoordinator {
            override val clientDetailState = detail.state
            override fun activateClientDetail(clientId: UUID) = detail.activate(clientId)
            override fun deactivateClientDetail(clientId: UUID) = detail.deactivate(clientId)
            override fun retryClientDetail() = detail.retry()
            // The awaiting retry also retries the ledger and settings holders, whose states the
            // detail holder consumes.
            override suspend fun retryClientDetailAndAwaitResult() = detail.retryAndAwaitResult { ledger.retry(); settings.retry() }
        }
        // root is passed twice, once per role.
        val clients = ClientsViewModel(
            ClientQueries(clientRepository), clientMutations, store.clock, store.zoneIdProvider, Dispatchers.Default,
            root, root, EmptyClientEditorSavedState,
        )
        composeRule.setContent {
            VelvitixTheme {
                // Only ledger-entry and package taps are recorded into opened; the other
                // navigation callbacks do nothing, and the launcher sends intents to
                // startActivity.
                ClientDetailDestination(
                    presenter = clients,
                    clientId = client.id,
                    clientCommunicationLauncher = AndroidClientCommunicationLauncher(startActivity),
                    onBack = {},
                    onEditClient = {},
                    onCreateAppointment = { _, _ -> },
                    onCreatePayment = {},
                    onCreatePackage = {},
                    onOpenAppointment = {},
                    onExtendSeries = {},
                    onOpenLedgerEntry = { opened += it },
                    onOpenPackage = { opened += it },
                )
            }
        }
    }

    /**
     * A substring match; fetchSemanticsNodes returns an empty list instead of throwing, so the
     * condition can be polled until the text appears.
     */
    private fun awaitText(text: String) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Reads the first emission; the !! fails if the client is missing.
     */
    private fun archivedAt(client: Client) = runBlocking {
        (clientRepository.observeById(client.id).first() as EntityMappingResult.Success).value!!.archivedAt
    }

    @Test
    fun balanceAndLedgerShowTheChargeAndThePayment() {
        val client = createClient()
        val paymentId = UUID.randomUUID()
        runBlocking {
            // A completed appointment of 300_000 less a payment of 100_000 should leave -200_000,
            // which the screen shows under Долг.
            store.addCompletedAppointment(client, priceMinor = 300_000)
            store.ledgerMutations.recordPayment(RecordPaymentCommand(paymentId, client.id, 100_000, store.now))
        }
        val opened = mutableListOf<UUID>()
        showDetail(client, startActivity = {}, opened = opened)

        awaitText("Долг")
        // Built with the same formatter and default locale, so the expected text matches the
        // screen's rendering of -200_000.
        composeRule.onNodeWithText(RubleAmountFormatter(Locale.getDefault()).full(-200_000)).assertExists()
        // Opens История, then the Расчёты tab where ledger entries are listed.
        composeRule.onNodeWithText("История").performClick()
        composeRule.onNodeWithText("Расчёты").performClick()
        composeRule.waitUntil(10_000) {
            composeRule.onAllNodes(hasTestTag("client-ledger-entry-$paymentId")).fetchSemanticsNodes().isNotEmpty()
        }
        // Scrolling first brings the row into view; the tap must report exactly the payment's id.
        composeRule.onNodeWithTag("client-ledger-entry-$paymentId").performScrollTo().performClick()
        assertEquals(listOf(paymentId), opened)
    }

    @Test
    fun packagesTabListsTheClientsSoldPackage() {
        val client = createClient()
        val packageId = UUID.randomUUID()
        runBlocking {
            // A package sold to the client under a known id, so its row tag is predictable.
            val input = ClientPackageInput(client.id, "Массаж", 8, 500_000, purchasedAt = store.now)
            store.packageMutations.create(CreateClientPackageCommand(packageId, UUID.randomUUID(), input))
        }
        val opened = mutableListOf<UUID>()
        showDetail(client, startActivity = {}, opened = opened)

        // Waits for the История tab to render before switching to Абонементы.
        awaitText("История")
        composeRule.onNodeWithText("История").performClick()
        composeRule.onNodeWithText("Абонементы").performClick()
        composeRule.waitUntil(10_000) {
            composeRule.onAllNodes(hasTestTag("client-package-$packageId")).fetchSemanticsNodes().isNotEmpty()
        }
        // Scrolls into view before tapping; opened must hold only the package's id.
        composeRule.onNodeWithTag("client-package-$packageId").performScrollTo().performClick()
        assertEquals(listOf(packageId), opened)
    }

    @Test
    fun callMessageArchiveAndRestoreFromTheDetail() {
        val client = createClient()
        val started = mutableListOf<Intent>()
        // No messaging app: the message intent finds no activity.
        showDetail(client, startActivity = { intent ->
            if (intent.action == Intent.ACTION_SENDTO) throw ActivityNotFoundException()
            started += intent
        })

        // Waits for the call action to render before scrolling to it.
        awaitText("Позвонить")
        composeRule.onNodeWithText("Позвонить").performScrollTo().performClick()
        // The stored +7 999 123-45-67 must reach the dialer as tel:+79991234567, with spaces and
        // dashes removed.
        assertEquals(listOf("tel:+79991234567"), started.map { "${it.data!!.scheme}:${it.data!!.schemeSpecificPart}" })
        // In this setup the message intent throws ActivityNotFoundException; the screen has to
        // show the failure text instead of crashing.
        composeRule.onNodeWithText("Написать").performScrollTo().performClick()
        awaitText("Не удалось открыть сообщения")

        // The Ещё menu holds the archive action. The first В архив tap opens a confirmation whose
        // button has the same label, and the second tap confirms it.
        composeRule.onNodeWithContentDescription("Ещё").performClick()
        composeRule.onNodeWithText("В архив").performClick()
        composeRule.onNodeWithText("Отправить клиента в архив?").assertExists()
        composeRule.onNodeWithText("В архив").performClick()
        // Archiving is checked in the repository rather than in the UI.
        composeRule.waitUntil(10_000) { archivedAt(client) != null }

        // waitUntil reruns the block on each poll, so each pass either reopens the menu or taps
        // restore until the client is unarchived.
        composeRule.waitUntil(10_000) {
            // The menu offers restore once the archive shows; a tap while the archive job is still
            // finishing is ignored, so it is tapped again.
            if (composeRule.onAllNodes(hasText("Вернуть из архива")).fetchSemanticsNodes().isEmpty()) {
                composeRule.onNodeWithContentDescription("Ещё").performClick()
            } else {
                composeRule.onNodeWithText("Вернуть из архива").performClick()
            }
            archivedAt(client) == null
        }
    }
}
