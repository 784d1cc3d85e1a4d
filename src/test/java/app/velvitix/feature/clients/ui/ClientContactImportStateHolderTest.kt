/*
 * Drives the contact-import state holder through one pick. A phone contact is served by a contacts
 * provider registered under Robolectric, and a client with the same name already exists in the
 * store. The test then reviews the picked row and imports it. The holder reads contacts through
 * the real Android source, checks duplicates and imports through the test store's functions, and
 * runs on the store's scope.
 */
package app.velvitix.feature.clients.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.provider.ContactsContract
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.clients.ClientsTestStore
import app.velvitix.feature.clients.platform.AndroidClientContactImportSource
import app.velvitix.feature.clients.platform.AndroidClientContactPickerContract
import app.velvitix.stubs.contacts.ContactsStandInProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClientContactImportStateHolderTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own store, which is closed
     * afterwards.
     */
    private val store = ClientsTestStore()
    private val holder = ClientContactImportStateHolder(
        contactSource = AndroidClientContactImportSource(RuntimeEnvironment.getApplication().contentResolver, Dispatchers.IO),
        observeExistingClients = store.clientQueries::observeDuplicateCandidates,
        importBatch = store.clientMutations::importBatch,
        zoneIdProvider = store.zoneIdProvider,
        coroutineScope = store.scope,
        computationDispatcher = Dispatchers.Default,
    )

    @After
    fun close() = store.close()

    @Test
    fun pickedPhoneContactIsReviewedAndImported() = runBlocking {
        // Registers the provider under the contacts authority; the returned row URI is what a
        // picker would hand back.
        val pickedRow = Robolectric.setupContentProvider(ContactsStandInProvider::class.java, ContactsContract.AUTHORITY)
            .addPhoneContact("Мария Иванова", "+7 912 000-11-22")
        // Same name, no phone: the existing client that the review should flag as a possible
        // duplicate.
        store.create("Мария Иванова")
        holder.activateClientContactImport()
        // Activation requests the picker through a one-shot effect, which must be consumed by its
        // id; true means this call consumed it.
        val effect = (holder.clientContactImportState.value as ClientContactImportUiState.AwaitingPicker).effect!!
        assertTrue(holder.consumeClientContactPickerEffect(effect.id))

        // parseResult turns an OK activity result carrying the row URI into the holder's picker
        // input, as the platform contract does.
        holder.onClientContactPickerResult(
            AndroidClientContactPickerContract.parseResult(Activity.RESULT_OK, Intent().setData(pickedRow)),
        )

        val review = await<ClientContactImportUiState.Review>()
        val row = review.rows.single()
        assertEquals("Мария Иванова", row.name)
        assertEquals("+7 912 000-11-22", row.selectedPhone)
        // The same name is already a client, so the row is flagged, still included.
        assertTrue(row.isPossibleDuplicate)
        assertTrue(review.canImport)

        holder.importSelectedClients()
        assertEquals(1, await<ClientContactImportUiState.Completed>().importedCount)
        // mapNotNull drops null phones, so a single entry equal to the picked number shows the
        // contact's phone was saved.
        val clients = (store.clientQueries.observeDuplicateCandidates().first() as EntityMappingResult.Success).value
        assertEquals(listOf("+7 912 000-11-22"), clients.mapNotNull { it.phone })
    }

    /**
     * Waits up to 10 seconds for the first state of type T, otherwise throws a timeout; the
     * reified T makes the is-check possible.
     */
    private suspend inline fun <reified T : ClientContactImportUiState> await(): T = withTimeout(10_000) {
        holder.clientContactImportState.first { it is T } as T
    }
}
