/*
 * Each test drives a ClientEditorStateHolder the way a screen would, calling its update, picker
 * and save methods in order. It then waits on the holder's state flow for a Ready state that
 * matches a predicate and reads the saved client back from the ClientsTestStore queries. Saving
 * runs on Dispatchers.Default, so every check after save goes through awaitReady rather than a
 * direct read of the state. The store is built per test instance and closed after each test.
 */
package app.velvitix.feature.clients.ui

import android.app.Application
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.clients.ClientsTestStore
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClientEditorStateHolderTest {
    /**
     * JUnit makes a new instance for each test, so every test starts from its own empty store.
     */
    private val store = ClientsTestStore()
    /**
     * The create and update mutations are passed as function references, so the editor writes
     * through the same store the assertions read.
     */
    private val editor = ClientEditorStateHolder(
        store.clientQueries,
        store.clientMutations::create,
        store.clientMutations::update,
        store.scope,
        store.clock,
        store.zoneIdProvider,
        Dispatchers.Default,
    )

    @After
    fun close() = store.close()

    @Test
    fun newClientIsSavedAndThenEdited() = runBlocking {
        editor.activateCreate()
        // The name has surrounding spaces, and the stored name is asserted without them.
        editor.updateName("  Анна Петрова ")
        editor.updatePhone("+7 999 123-45-67")
        editor.openBirthday()
        editor.selectBirthday(LocalDate.of(1990, 5, 14))
        editor.save()
        // savedClientId is set only once the write completes, and consumeSave is expected to
        // return true for that same id.
        val id = awaitReady { it.savedClientId != null }.savedClientId!!
        assertEquals(true, editor.consumeSave(id))

        val created = stored(id)
        assertEquals("Анна Петрова", created.name)
        // The birthday is stored as an instant, so converting it back in the store's zone must
        // give the picked date.
        assertEquals(LocalDate.of(1990, 5, 14), created.birthday!!.atZone(store.zoneId).toLocalDate())

        // Reopening the saved id in edit mode must load the stored draft, and the next awaitReady
        // waits for it.
        editor.activateEdit(id)
        assertEquals("Анна Петрова", awaitReady { true }.draft.name)
        editor.updateNote("Любит кофе")
        editor.save()
        // The id stays the same after the second save, which shows it updated the client rather
        // than creating another.
        awaitReady { it.savedClientId == id }
        assertEquals("Любит кофе", stored(id).note)
    }

    @Test
    fun blankNameCannotBeSaved() = runBlocking {
        editor.activateCreate()
        editor.updateName("   ")
        editor.updatePhone("+7 999 123-45-67")

        // Waiting for the phone to reach the draft ensures canSave reflects both updates.
        val ready = awaitReady { it.draft.phone.isNotEmpty() }
        assertFalse(ready.canSave)
        editor.save()
        // The state is read directly because a refused save starts no asynchronous work, so
        // isSaving stays false.
        assertFalse((editor.state.value as ClientEditorUiState.Ready).isSaving)
        // An empty duplicate-candidate list confirms that nothing was written to the store.
        assertEquals(emptyList<Any>(), (store.clientQueries.observeDuplicateCandidates().first() as EntityMappingResult.Success).value)
    }

    @Test
    fun birthdayOutsideNineteenHundredToTodayIsRefused() = runBlocking {
        editor.activateCreate()
        editor.updateName("Анна")
        editor.openBirthday()
        // Today is taken in the store's zone, the same day the editor uses as its upper bound.
        val today = store.now.atZone(store.zoneId).toLocalDate()
        val opened = awaitReady { it.isBirthdayPickerVisible }
        assertEquals(LocalDate.of(1900, 1, 1), opened.minimumBirthday)
        assertEquals(today, opened.maximumBirthday)

        // Each date lies one day outside the range: the first before the minimum, the second after
        // today.
        editor.selectBirthday(LocalDate.of(1899, 12, 31))
        editor.selectBirthday(today.plusDays(1))
        val ready = editor.state.value as ClientEditorUiState.Ready
        // Neither refused date replaces the draft's birthday, which stays at today minus 25 years,
        // and the picker stays open.
        assertEquals(today.minusYears(25), ready.draft.birthday)
        assertEquals(true, ready.isBirthdayPickerVisible)
    }

    @Test
    fun possibleDuplicateWarnsAndSavesOnlyWhenConfirmed() = runBlocking {
        // The existing client has a different name and differently punctuated phone digits, yet
        // the new draft must still be flagged.
        val existing = store.create("Анна Петрова", phone = "+7 (999) 123-45-67")
        editor.activateCreate()
        editor.updateName("Аня")
        editor.updatePhone("+7 999 123 45 67")
        // This first save stops at the duplicate warning instead of writing.
        editor.save()

        val warned = awaitReady { it.duplicateMatches.isNotEmpty() }
        assertEquals(listOf(existing.id), warned.duplicateMatches.map { it.id })
        assertNull(warned.savedClientId)

        // Only this explicit confirmation writes the client, under the name typed in the draft.
        editor.saveDespiteDuplicate()
        val id = awaitReady { it.savedClientId != null }.savedClientId!!
        assertEquals("Аня", stored(id).name)
    }

    /**
     * Returns the first Ready state that passes accept; after 10 seconds withTimeout throws and
     * fails the test.
     */
    private suspend fun awaitReady(accept: (ClientEditorUiState.Ready) -> Boolean): ClientEditorUiState.Ready =
        withTimeout(10_000) {
            editor.state.first { it is ClientEditorUiState.Ready && accept(it) } as ClientEditorUiState.Ready
        }

    /**
     * Takes one emission by id and casts it to Success with a non-null value, so a failed read or
     * a missing client throws.
     */
    private suspend fun stored(id: java.util.UUID) =
        (store.clientQueries.observeById(id).first() as EntityMappingResult.Success).value!!
}
