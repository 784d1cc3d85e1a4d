package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.database.dao.CalendarBlockDao
import app.velvitix.core.database.dao.ClientDao
import app.velvitix.core.database.dao.ScheduleDayOverrideIntervalDao
import app.velvitix.core.database.dao.ScheduleDayOverrideTransactionDataSource
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ScheduleDayOverride
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval
import app.velvitix.core.domain.time.InstantInterval
import java.time.Instant
import java.util.UUID

internal class RoomVelvitixWriteScope(
    private val clientDao: ClientDao,
    private val appointmentDao: AppointmentDao,
    private val calendarBlockDao: CalendarBlockDao,
    private val scheduleDayOverrideDao: ScheduleDayOverrideTransactionDataSource,
    private val scheduleDayOverrideIntervalDao: ScheduleDayOverrideIntervalDao,
) : VelvitixWriteScope, VelvitixSchedulingWriteScope {
    /**
     * Starts closed, so every read that calls ensureOpen() first is rejected until the scope is
     * opened.
     */
    private var isOpen = false

    override suspend fun getActiveScheduleDayOverrideCandidates(
        workScheduleId: UUID,
        localDate: String,
    ): List<ScheduleDayOverride> {
        // The open check comes before any DAO call, so a closed scope never runs a query.
        ensureOpen()
        return mapStoredList(
            scheduleDayOverrideDao.getActiveCandidatesForDate(workScheduleId, localDate),
        ) { it.toDomain() }
    }

    override suspend fun getActiveScheduleDayOverrideIntervals(
        dayOverrideId: UUID,
    ): List<ScheduleDayOverrideInterval> {
        ensureOpen()
        return mapStoredList(
            scheduleDayOverrideIntervalDao.getActiveForOverride(dayOverrideId),
        ) { it.toDomain() }
    }

    override suspend fun getOpenAppointmentsStartingAtOrAfter(
        startInclusive: Instant,
    ): List<Appointment> {
        ensureOpen()
        return mapStoredList(
            appointmentDao.getOpenStartingAtOrAfter(startInclusive),
        ) { it.toDomain() }
    }

    override suspend fun getActiveCalendarBlocksOverlapping(
        window: InstantInterval,
    ): List<CalendarBlock> {
        ensureOpen()
        return mapStoredList(
            calendarBlockDao.getActiveOverlapping(
                window.start,
                window.endExclusive,
            ),
        ) { it.toDomain() }
    }

    override suspend fun getActiveCalendarBlocksEndingAfter(
        startInclusive: Instant,
    ): List<CalendarBlock> {
        ensureOpen()
        return mapStoredList(
            calendarBlockDao.getActiveEndingAfter(startInclusive),
        ) { it.toDomain() }
    }

    override suspend fun insertClient(value: Client): Client {
        // Timestamps and archivedAt are checked before the write, so invalid values never reach
        // the DAO.
        validateInsert(
            modelType = PersistedModelType.CLIENT,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
            marker = value.archivedAt,
        )
        writeStatement(PersistedModelType.CLIENT) {
            clientDao.insert(writeValue(value.toEntity()))
        }
        // The outbox entry is added only after the insert returns, so a failed insert queues no
        // sync.
        enqueueSyncOutbox(SyncOutboxEntityType.CLIENT, value.id, SyncOutboxOp.UPSERT)
        // Returns the caller's value, not a row read back from the database.
        return value
    }

    // Marks the scope as closed; later calls are rejected by ensureOpen().
    internal fun close() {
        isOpen = false
    }
}
