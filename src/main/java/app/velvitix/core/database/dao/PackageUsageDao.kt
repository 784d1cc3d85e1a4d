/*
 * Stores and queries package usage rows in the package_usages table through Room, with the
 * generated implementation supplying every method body. Rows are soft-deleted by setting
 * deleted_at, and most queries filter on that column and on the status text 'Active'. The
 * client-level and package-level active lookups also require remaining quantity, meaning total
 * usage above the amount already used. Flow-returning queries re-emit whenever the table changes,
 * while the suspend variants read once.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.velvitix.core.database.entity.PackageUsageEntity
import kotlinx.coroutines.flow.Flow
import java.util.UUID

@Dao
interface PackageUsageDao {
    /**
     * On a primary key or unique constraint clash the insert throws and nothing is written; it
     * never replaces an existing row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: PackageUsageEntity)

    /**
     * Returns the number of rows matched by primary key, so 0 means no row with this id exists.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    suspend fun update(entity: PackageUsageEntity): Int

    @Delete
    suspend fun delete(entity: PackageUsageEntity): Int

    /**
     * Does not filter on deleted_at, so soft-deleted rows are returned too.
     */
    @Query("SELECT * FROM package_usages WHERE id = :id LIMIT 1")
    suspend fun getById(id: UUID): PackageUsageEntity?

    @Query(
        "SELECT * FROM package_usages WHERE client_id = :clientId AND status = 'Active' " +
                "AND deleted_at IS NULL AND packages_total_usage_quantity > packages_total_already_used_quantity"
    )
    /**
     * With total 10 and used 9 a row is included; with total 10 and used 10 it is excluded even
     * though its status is still 'Active'.
     */
    suspend fun getActiveForClient(clientId: UUID): List<PackageUsageEntity>

    @Query(
        "SELECT * FROM package_usages WHERE client_id = :clientId AND status = 'Active' " +
                "AND deleted_at IS NULL AND packages_total_usage_quantity > packages_total_already_used_quantity"
    )
    fun observeActiveForClient(clientId: UUID): Flow<List<PackageUsageEntity>>

    @Query(
        "SELECT * FROM package_usages WHERE package_id = :packageId " +
                "AND status != 'Active' AND deleted_at IS NULL"
    )
    /**
     * History is any non-deleted row whose status is not 'Active', with no quantity check.
     */
    fun observeHistoryForPackage(packageId: UUID): Flow<List<PackageUsageEntity>>

    @Query(
        "SELECT * FROM package_usages WHERE package_id = :packageId " +
                "AND status != 'Active' AND deleted_at IS NULL"
    )
    suspend fun getHistoryForPackage(packageId: UUID): List<PackageUsageEntity>

    @Query(
        "SELECT * FROM package_usages WHERE package_id = :packageId " +
                "AND status = 'Active' AND deleted_at IS NULL AND packages_total_usage_quantity > packages_total_already_used_quantity"
    )
    suspend fun getActiveForPackage(packageId: UUID): List<PackageUsageEntity>

    @Query(
        "SELECT * FROM package_usages WHERE appointment_id = :appointmentId " +
                "AND status = 'Active' AND deleted_at IS NULL LIMIT 1"
    )
    /**
     * LIMIT 1 without ORDER BY leaves it up to SQLite which row comes back when several active
     * rows share the appointment.
     */
    suspend fun getActiveByAppointmentId(appointmentId: UUID): PackageUsageEntity?

    @Query("SELECT * FROM package_usages WHERE appointment_id = :appointmentId AND status = 'Active' AND deleted_at IS NULL")
    fun observeActiveForAppointment(appointmentId: UUID): Flow<List<PackageUsageEntity>>

    /**
     * Room expands the list into one bind parameter per id; unlike the client and package lookups,
     * no remaining-quantity condition applies here or in the package-id variant below.
     */
    @Query(
        "SELECT * FROM package_usages WHERE appointment_id IN (:appointmentIds) " +
                "AND status = 'Active' AND deleted_at IS NULL"
    )
    suspend fun getActiveByAppointmentIds(appointmentIds: List<UUID>): List<PackageUsageEntity>

    @Query("SELECT * FROM package_usages WHERE package_id IN (:packageIds) AND status = 'Active' AND deleted_at IS NULL")
    suspend fun getActiveByPackageIds(packageIds: List<UUID>): List<PackageUsageEntity>
}
