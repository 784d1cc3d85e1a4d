package app.velvitix.feature.clients.ui

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import app.velvitix.feature.clients.ClientsTestStore
import app.velvitix.feature.clients.domain.ClientDetailProjector
import app.velvitix.feature.clients.domain.ClientPhoneTarget
import app.velvitix.feature.clients.platform.AndroidClientCommunicationLauncher
import app.velvitix.feature.clients.platform.ClientCommunicationAction
import app.velvitix.feature.clients.platform.ClientCommunicationLaunchResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClientDetailActionsTest {
    private val store = ClientsTestStore()

    @After
    fun close() = store.close()

    @Test
    fun archiveNeedsConfirmationAndRestoreBringsTheClientBack() = runBlocking {
        val client = store.create("Анна Петрова")
        // The detail read as the root view model projects it: the stored client, no history.
        val detail = store.clientQueries.observeById(client.id).map { result ->
            val stored = (result as EntityMappingResult.Success).value!!
            ClientDetailUiState.Ready(
                ClientDetailProjector.project(
                    stored, emptyList(), emptyList(), emptyList(), ClientLedgerIndex.from(emptyList<Nothing>()),
                    areClientPackagesEnabled = false, areRegularAppointmentsEnabled = false,
                    now = store.now, zoneId = store.zoneId,
                ),
            )
        }.stateIn(store.scope, SharingStarted.Eagerly, ClientDetailUiState.Loading(client.id))
        val actions = ClientDetailActionStateHolder(
            detail,
            store.clientMutations::archive,
            store.clientMutations::restore,
            { ClientDetailRetryResult.Failed },
            store.scope,
        )
        actions.activate(client.id)
        withTimeout(10_000) { detail.first { it is ClientDetailUiState.Ready } }

        actions.requestArchive(client.id)
        assertEquals(ClientDetailActionUiState.ArchiveConfirmation(client.id), actions.state.value)
        actions.confirmArchive()
        // Idle comes back only once the detail read shows the committed archive.
        withTimeout(10_000) { actions.state.first { it == ClientDetailActionUiState.Idle } }
        assertNotNull(archivedAt(detail))

        withTimeout(10_000) {
            // The archive job ends just after it reports Idle; until then a restore tap is ignored.
            while (actions.state.value == ClientDetailActionUiState.Idle && archivedAt(detail) != null) {
                actions.restore(client.id)
                delay(10)
            }
            actions.state.first { it == ClientDetailActionUiState.Idle }
        }
        assertNull(archivedAt(detail))
    }

    @Test
    fun callAndMessageOpenDialerAndMessagesWithThePhoneDigits() {
        val started = mutableListOf<Intent>()
        val launcher = AndroidClientCommunicationLauncher { intent -> started += intent }
        val target = ClientPhoneTarget.from(" +7 (999) 123-45-67")!!

        assertEquals(ClientCommunicationLaunchResult.LAUNCHED, launcher.launch(ClientCommunicationAction.CALL, target.value))
        assertEquals(ClientCommunicationLaunchResult.LAUNCHED, launcher.launch(ClientCommunicationAction.MESSAGE, target.value))
        assertEquals(listOf(Intent.ACTION_DIAL, Intent.ACTION_SENDTO), started.map { it.action })
        assertEquals(listOf("tel:+79991234567", "smsto:+79991234567"), started.map { "${it.data!!.scheme}:${it.data!!.schemeSpecificPart}" })

        val noApp = AndroidClientCommunicationLauncher { throw ActivityNotFoundException() }
        assertEquals(ClientCommunicationLaunchResult.UNAVAILABLE, noApp.launch(ClientCommunicationAction.CALL, target.value))
    }

    private fun archivedAt(detail: StateFlow<ClientDetailUiState>) =
        (detail.value as ClientDetailUiState.Ready).content.client.archivedAt
}
