/*
 * Two ClientsStateHolders, one for active and one for archived clients, observe the same store. A
 * change made through the store's mutations must therefore show up in both lists. The holders
 * publish asynchronously on Dispatchers.Default, so each check waits through ready. That helper
 * filters on Ready content, an optional exact search query and a predicate, usually the total
 * client count.
 */
package app.velvitix.feature.clients.ui

import android.app.Application
import app.velvitix.feature.clients.ClientsTestStore
import app.velvitix.feature.clients.domain.ClientListScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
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
class ClientsStateHolderTest {
    private val store = ClientsTestStore()
    /**
     * Both holders read the same clientQueries and differ only in scope.
     */
    private val active = ClientsStateHolder(ClientListScope.ACTIVE, store.clientQueries, store.scope, Dispatchers.Default)
    private val archived = ClientsStateHolder(ClientListScope.ARCHIVED, store.clientQueries, store.scope, Dispatchers.Default)

    @After
    fun close() = store.close()

    @Test
    fun activeClientsAreListedInAlphabetSections() = runBlocking {
        // Clients are created in reverse alphabetical order, so the sorted sections cannot come
        // from insertion order.
        store.create("Борис Орлов")
        store.create("Анна Петрова", phone = "+7 (999) 123-45-67")

        // Waiting for a count of two ensures both inserts are visible before the sections are
        // compared.
        val ready = ready(active) { it.totalClientCount == 2 }

        assertEquals(listOf("А" to listOf("Анна Петрова"), "Б" to listOf("Борис Орлов")), ready.sections.titlesAndNames())
    }

    @Test
    fun searchMatchesNameCaseInsensitivelyAndPhoneByDigits() = runBlocking {
        store.create("Борис Орлов", phone = "8 912 000 11 22")
        store.create("Анна Петрова", phone = "+7 (999) 123-45-67")
        // The initial list must load before searching starts, so the query filters a full list.
        ready(active) { it.totalClientCount == 2 }
        active.startSearch()

        // A mixed-case fragment of the surname must still match.
        active.updateSearchQuery("пЕТР")
        assertEquals(listOf("Анна Петрова"), ready(active, query = "пЕТР").names())

        // Punctuation is ignored: the digits 00011 appear inside 89120001122, the digits of the
        // stored phone.
        active.updateSearchQuery("000-11")
        val byPhone = ready(active, query = "000-11")
        assertEquals(listOf("Борис Орлов"), byPhone.names())
        // The total still counts every active client, so the screen can tell "not found" from
        // "no clients".
        assertEquals(2, byPhone.totalClientCount)

        // Closing the search resets the query to an empty string, and both clients are listed
        // again.
        active.closeSearch()
        assertEquals(2, ready(active, query = "").names().size)
    }

    @Test
    fun archivedClientLeavesTheActiveListAndComesBackOnRestore() = runBlocking {
        val anna = store.create("Анна Петрова")
        store.create("Борис Орлов")
        ready(active) { it.totalClientCount == 2 }

        // After archiving, each holder is awaited on its own count, because the two lists update
        // independently.
        store.clientMutations.archive(anna.id)
        assertEquals(listOf("Борис Орлов"), ready(active) { it.totalClientCount == 1 }.names())
        assertEquals(listOf("Анна Петрова"), ready(archived) { it.totalClientCount == 1 }.names())

        store.clientMutations.restore(anna.id)
        assertEquals(listOf("Анна Петрова", "Борис Орлов"), ready(active) { it.totalClientCount == 2 }.names())
        // Restoring returns the client to the active list and leaves the archived list empty.
        assertEquals(0, ready(archived) { it.totalClientCount == 0 }.totalClientCount)
    }

    /**
     * A null query accepts any search query. A non-null one must equal the state's searchQuery, so
     * Ready content left from an earlier query is skipped.
     */
    private suspend fun ready(
        holder: ClientsStateHolder,
        query: String? = null,
        accept: (ClientsContentUiState.Ready) -> Boolean = { true },
    ): ClientsContentUiState.Ready = withTimeout(10_000) {
        holder.state.first { state ->
            val content = state.content
            content is ClientsContentUiState.Ready && (query == null || state.searchQuery == query) && accept(content)
        }.content as ClientsContentUiState.Ready
    }

    /**
     * Flattens client names across sections in display order.
     */
    private fun ClientsContentUiState.Ready.names() = sections.flatMap { section -> section.clients.map { it.name } }

    /**
     * Pairs each section title with its client names, keeping both orders, for comparison with
     * expected lists.
     */
    private fun List<ClientListSectionUiModel>.titlesAndNames() = map { section -> section.title to section.clients.map { it.name } }
}
