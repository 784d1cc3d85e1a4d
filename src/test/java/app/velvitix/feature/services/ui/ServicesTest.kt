/*
 * Tests creating, listing and editing a service through ServiceEditorStateHolder and
 * ServicesStateHolder over an in-memory Room database, plus the duration and price limits. The
 * editor saves through the ServiceMutations functions handed to it, and the catalog reads the same
 * database through ServiceQueries, so a save reaches the catalog flow. awaitEditor and
 * awaitCatalog wait up to 10 s for a matching Ready state. The limits are checked in the editor
 * and again directly on ServiceMutations.
 */
package app.velvitix.feature.services.ui

import android.app.Application
import androidx.room.Room
import app.velvitix.core.data.repository.RoomServiceRepository
import app.velvitix.core.data.transaction.PersistenceClock
import app.velvitix.core.data.transaction.RoomVelvitixTransactionRunner
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.feature.services.data.ServiceMutationRejection
import app.velvitix.feature.services.data.ServiceMutations
import app.velvitix.feature.services.data.ServiceQueries
import app.velvitix.feature.services.domain.ServiceInput
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServicesTest {
    private val zoneId = ZoneId.of("Europe/Moscow")
    private val database =
        Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), VelvitixDatabase::class.java).build()
    /**
     * A fixed clock and zone make the timestamps this runner writes repeatable.
     */
    private val runner = RoomVelvitixTransactionRunner(
        database,
        PersistenceClock(Clock.fixed(Instant.parse("2025-03-01T10:00:00Z"), zoneId)),
        { zoneId },
        UUID::randomUUID,
    )
    private val queries = ServiceQueries(RoomServiceRepository(database.serviceDao()))
    private val mutations = ServiceMutations(runner, UUID::randomUUID)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val catalog = ServicesStateHolder(queries, scope, Dispatchers.Default)
    private val editor = ServiceEditorStateHolder(queries, mutations::createWithId, mutations::update, mutations::newServiceId, scope)

    @After
    fun close() {
        // The scope is cancelled before the database closes, so no collector is still reading it.
        scope.cancel()
        database.close()
    }

    @Test
    fun serviceIsCreatedListedAndEdited() = runBlocking {
        editor.activateCreate()
        editor.updateTitle("Стрижка")
        editor.openDuration()
        editor.selectDuration(45)
        // "1 500" with a space is accepted and stored as 150_000 minor units (1500 × 100), as the
        // catalog check below shows.
        editor.updatePrice("1 500")
        editor.save()
        val id = awaitEditor { it.savedServiceId != null }.savedServiceId!!
        assertEquals(true, editor.consumeSave(id))

        assertEquals(
            listOf(ServiceListItemUiModel(id, "Стрижка", 45, 150_000)),
            awaitCatalog { it.services.isNotEmpty() }.services,
        )

        editor.activateEdit(id)
        // Only digits are compared, so grouping or a currency sign in the shown price does not
        // matter.
        assertEquals("1500", awaitEditor { true }.draft.priceText.filter(Char::isDigit))
        // Clearing the price saves the service with no default price, which the catalog then shows
        // as null.
        editor.updatePrice("")
        editor.save()
        awaitEditor { it.savedServiceId == id }
        assertEquals(null, awaitCatalog { it.services.single().defaultPriceMinor == null }.services.single().defaultPriceMinor)
    }

    @Test
    fun durationAndPriceOutsideTheirLimitsAreRefused() = runBlocking {
        editor.activateCreate()
        editor.updateTitle("Маникюр")
        // Both 0 and 7 * 24 * 60 + 1 = 10,081 minutes fall outside the limits and are ignored, so
        // the duration stays at 60.
        editor.selectDuration(0)
        editor.selectDuration(7 * 24 * 60 + 1)
        assertEquals(60, awaitEditor { true }.draft.defaultDurationMinutes)

        // A price with no digits is refused with INVALID_PRICE, and nothing is saved.
        editor.updatePrice("бесплатно")
        editor.save()
        val refused = awaitEditor { it.validationMessage != null }
        assertEquals(ServiceEditorValidationMessage.INVALID_PRICE, refused.validationMessage)
        assertEquals(null, refused.savedServiceId)

        // ServiceMutations applies the same limits itself: a duration of 0 and a price of
        // 10,000,000,001 minor units both give InvalidServiceData.
        assertEquals(
            VelvitixTransactionResult.Rejected(ServiceMutationRejection.InvalidServiceData),
            mutations.create(ServiceInput("Маникюр", defaultDurationMinutes = 0)),
        )
        assertEquals(
            VelvitixTransactionResult.Rejected(ServiceMutationRejection.InvalidServiceData),
            mutations.create(ServiceInput("Маникюр", defaultPriceMinor = 10_000_000_001L)),
        )
        // The catalog stays empty, so no refused attempt reached the database.
        assertEquals(emptyList<ServiceListItemUiModel>(), awaitCatalog { true }.services)
    }

    /**
     * The cast cannot fail because only Ready states pass the filter; the timeout fails the test.
     */
    private suspend fun awaitEditor(accept: (ServiceEditorUiState.Ready) -> Boolean) = withTimeout(10_000) {
        editor.state.first { it is ServiceEditorUiState.Ready && accept(it) } as ServiceEditorUiState.Ready
    }

    private suspend fun awaitCatalog(accept: (ServicesUiState.Ready) -> Boolean) = withTimeout(10_000) {
        catalog.state.first { it is ServicesUiState.Ready && accept(it) } as ServicesUiState.Ready
    }
}
