package app.velvitix.core.database.entity

import androidx.room.ColumnInfo
import java.time.Instant
import java.util.UUID

/**
 * Lightweight projection of an appointment's series id and start time.
 */
data class AppointmentSeriesTailRow(
    val seriesId: UUID?,
    @ColumnInfo(name = "starts_at")
    val startsAt: Instant,
)
