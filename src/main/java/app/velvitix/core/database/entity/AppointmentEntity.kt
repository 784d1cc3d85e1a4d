package app.velvitix.core.database.entity

import androidx.room.ColumnInfo
import java.time.Instant
import java.util.UUID

/**
 * Local database row for an appointment.
 */
data class AppointmentEntity(
    val id: UUID,
    @ColumnInfo(index = true)
    val clientId: UUID,
    @ColumnInfo(name = "starts_at", index = true)
    val startsAt: Instant,
    @ColumnInfo(name = "duration_minutes")
    val durationMinutes: Int = 60,
    @ColumnInfo(name = "service_name")
    val serviceName: String? = null,

    @ColumnInfo(name = "price_minor")
    val priceMinor: Long? = null,
    val note: String? = null,

    @ColumnInfo(name = "planned_package_id")
    val plannedPackageId: UUID? = null,
    @ColumnInfo(name = "series_id")
    val seriesId: UUID? = null,
    val statusRawValue: String = "confirmed",
    @ColumnInfo(name = "created_at")
    val createdAt: Instant,
    @ColumnInfo(name = "updated_at")
    val updatedAt: Instant,
    @ColumnInfo(name = "deleted_at")
    val deletedAt: Instant? = null,
)
