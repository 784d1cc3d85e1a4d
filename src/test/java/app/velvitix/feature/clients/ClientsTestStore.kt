/*
 * Builds an in-memory Room database with the client query and mutation objects on top, a clock
 * fixed in one zone, and a coroutine scope for state holders. UI tests use it to seed clients and
 * drive holders against real persistence, and must call close after each test.
 */
package app.velvitix.feature.clients

import androidx.room.Room
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.repository.RoomClientRepository
import app.velvitix.core.data.transaction.PersistenceClock
import app.velvitix.core.data.transaction.RoomVelvitixTransactionRunner
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.domain.model.Client
import app.velvitix.feature.clients.data.ClientMutations
import app.velvitix.feature.clients.data.ClientQueries
import app.velvitix.feature.clients.domain.ClientInput
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.robolectric.RuntimeEnvironment

/** An in-memory database wired the way AppPersistence wires the clients slice. */
class ClientsTestStore(val now: Instant = Instant.parse("2025-03-01T10:00:00Z")) {
    /**
     * The clock and the zone provider share this one zone, so date calculations in queries,
     * transactions and holders agree.
     */
    val zoneId: ZoneId = ZoneId.of("Europe/Moscow")
    val clock: Clock = Clock.fixed(now, zoneId)
    val zoneIdProvider = ZoneIdProvider { zoneId }
    /**
     * Each store instance gets its own in-memory database, so tests never share rows.
     */
    val database: VelvitixDatabase =
        Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), VelvitixDatabase::class.java).build()
    val transactionRunner = RoomVelvitixTransactionRunner(database, PersistenceClock(clock), zoneIdProvider, UUID::randomUUID)
    val clientQueries = ClientQueries(RoomClientRepository(database.clientDao()))
    val clientMutations = ClientMutations(transactionRunner, UUID::randomUUID)
    /**
     * SupervisorJob keeps one failing child from cancelling the others; holders under test launch
     * their work here.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The cast fails with a ClassCastException unless the create transaction committed.
     */
    suspend fun create(name: String, phone: String? = null): Client =
        (clientMutations.create(ClientInput(name = name, phone = phone)) as VelvitixTransactionResult.Committed).value

    /**
     * Cancelling the scope first stops its jobs before the database they read is closed.
     */
    fun close() {
        scope.cancel()
        database.close()
    }
}
