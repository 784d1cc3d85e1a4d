/*
 * Room data access for appointment_service_lines, the line items tied to an appointment through
 * appointment_id. The per-appointment reads sort by sort_order and return lines whatever their
 * deleted_at. The client-wide flow reaches the client through a join on appointments and filters
 * on the line's deleted_at.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.velvitix.core.database.entity.AppointmentServiceLineEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow

@Dao
interface AppointmentServiceLineDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: AppointmentServiceLineEntity)

    @Update
    suspend fun update(entity: AppointmentServiceLineEntity): Int

    /**
     * Removes the row itself rather than setting deleted_at, and returns the number of rows
     * deleted.
     */
    @Delete
    suspend fun delete(entity: AppointmentServiceLineEntity): Int

    @Query("SELECT * FROM appointment_service_lines WHERE id = :id")
    suspend fun getById(id: UUID): AppointmentServiceLineEntity?

    @Query(
        """
        SELECT * FROM appointment_service_lines
        WHERE appointment_id = :appointmentId
        ORDER BY sort_order ASC
        """,
    )
    suspend fun getForAppointment(appointmentId: UUID): List<AppointmentServiceLineEntity>

    @Query(
        """
        SELECT * FROM appointment_service_lines
        WHERE appointment_id = :appointmentId
        ORDER BY sort_order ASC
        """,
    )
    fun observeForAppointment(appointmentId: UUID): Flow<List<AppointmentServiceLineEntity>>

    /**
     * There is no ORDER BY, so the order of emitted lines is unspecified. Lines are matched to a
     * client only through their appointment's client_id.
     */
    @Query(
        """
        SELECT asl.* FROM appointment_service_lines asl
        INNER JOIN appointments a ON a.id = asl.appointment_id
        WHERE a.client_id = :clientId AND asl.deleted_at IS NULL
        """,
    )
    fun observeVisibleForClient(clientId: UUID): Flow<List<AppointmentServiceLineEntity>>
}
