/*
 * Runs RoomVelvitixTransactionRunner.write against an in-memory VelvitixDatabase and checks both
 * outcomes of the block's decision. A Commit leaves the inserted client and ledger entry readable
 * through the repositories, and a Rollback leaves nothing and returns its reason as Rejected. The
 * runner gets a fixed clock, a Moscow zone and random ids, so the writes do not depend on when the
 * test runs.
 */
package app.velvitix.core.data.transaction

import android.app.Application
import androidx.room.Room
import app.velvitix.core.data.repository.ClientLedgerIndexLoad
import app.velvitix.core.data.repository.RoomClientLedgerRepository
import app.velvitix.core.data.repository.RoomClientRepository
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoomVelvitixTransactionRunnerTest {
    private val now = Instant.parse("2025-03-01T10:00:00Z")
    /**
     * Each test instance builds its own in-memory database and closes it after the test, so no
     * rows carry over between tests.
     */
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), VelvitixDatabase::class.java).build()
    private val runner = RoomVelvitixTransactionRunner(
        database = database,
        persistenceClock = PersistenceClock(Clock.fixed(now, ZoneOffset.UTC)),
        zoneIdProvider = { ZoneId.of("Europe/Moscow") },
        generateId = UUID::randomUUID,
    )
    /**
     * createOrNull returns null on invalid input; the !! makes such a case fail at construction.
     */
    private val client = Client.createOrNull(id = UUID.randomUUID(), name = "Анна", createdAt = now)!!

    @After
    fun closeDatabase() = database.close()

    @Test
    fun paymentWrittenThroughTheRunnerIsInTheClientBalance() = runBlocking {
        val payment = ClientLedgerEntry.createOrNull(
            id = UUID.randomUUID(),
            clientId = client.id,
            kind = ClientLedgerEntryKind.PAYMENT,
            balanceDeltaMinor = 150_000,
            occurredAt = now,
            title = "Оплата",
            createdAt = now,
        )!!

        // Nothing as the rollback type records that this block can only commit; the client is
        // inserted before the ledger entry, which refers to it through client_id.
        val result = runner.write<Unit, Nothing> {
            insertClient(client)
            insertClientLedgerEntry(payment)
            VelvitixTransactionDecision.Commit(Unit)
        }

        assertEquals(VelvitixTransactionResult.Committed(Unit), result)
        // The index first reports Building while it is computed, so the test waits for the first
        // emission past that state.
        val load = RoomClientLedgerRepository(database.clientLedgerEntryDao(), Dispatchers.Default)
            .observeIndex()
            .first { it !is ClientLedgerIndexLoad.Building }
        // The load itself is the failure message, so a result that is not Ready shows what it was.
        assertTrue(load.toString(), load is ClientLedgerIndexLoad.Ready)
        // The only entry is the payment, so the balance equals its delta of 150 000 minor units.
        assertEquals(150_000L, (load as ClientLedgerIndexLoad.Ready).index.balanceMinor(client.id))
    }

    @Test
    fun rollbackKeepsNothingAndReturnsTheReason() = runBlocking {
        val result = runner.write<Unit, String> {
            insertClient(client)
            VelvitixTransactionDecision.Rollback("client changed")
        }

        // Rollback comes back as Rejected carrying the same value.
        assertEquals(VelvitixTransactionResult.Rejected("client changed"), result)
        // Success(null) means the read itself worked and found no client, so the insert inside the
        // rolled-back block was undone.
        assertEquals(EntityMappingResult.Success(null), RoomClientRepository(database.clientDao()).observeById(client.id).first())
    }
}
