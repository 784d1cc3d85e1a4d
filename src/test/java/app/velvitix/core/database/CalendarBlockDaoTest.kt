/*
 * Checks CalendarBlockDao on an in-memory database. Its active queries treat a block as the
 * half-open span from startsAt to endsAt and leave out soft-deleted rows, while getById still
 * returns those rows.
 */
package app.velvitix.core.database

import android.app.Application
import androidx.room.Room
import app.velvitix.core.database.entity.CalendarBlockEntity
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CalendarBlockDaoTest {
    @Test
    fun activeQueriesOverlapHalfOpenAndSkipDeletedBlocksThatGetByIdStillSees() = runBlocking {
        val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), VelvitixDatabase::class.java).build()
        val dao = database.calendarBlockDao()
        // Builds an instant on one fixed day in UTC from an hours-and-minutes string.
        val at = { time: String -> Instant.parse("2025-03-03T${time}:00Z") }
        val block = CalendarBlockEntity(
            id = UUID.randomUUID(),
            title = "Обед",
            startsAt = at("10:00"),
            endsAt = at("11:00"),
            isAllDay = false,
            timeZoneIdentifier = "Europe/Moscow",
            createdAt = at("08:00"),
            updatedAt = at("08:00"),
        )
        dao.insert(block)

        // A query window from 10:30 to 12:00 overlaps the 10:00 to 11:00 block.
        assertEquals(listOf(block), dao.getActiveOverlapping(at("10:30"), at("12:00")))
        // A window that starts exactly at 11:00 does not overlap, because the end of a block is
        // exclusive.
        assertEquals(emptyList<CalendarBlockEntity>(), dao.getActiveOverlapping(at("11:00"), at("12:00")))

        val deleted = block.copy(updatedAt = at("09:00"), deletedAt = at("09:00"))
        // Deleting is an update that sets deletedAt, and update reports one changed row.
        assertEquals(1, dao.update(deleted))
        // A query for blocks ending after midnight would include this block if it were still
        // active.
        assertEquals(emptyList<CalendarBlockEntity>(), dao.getActiveEndingAfter(at("00:00")))
        assertEquals(deleted, dao.getById(block.id))
        database.close()
    }
}
