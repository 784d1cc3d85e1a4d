package app.velvitix.feature.appointments.data

import androidx.room.withTransaction

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.readByUuidChunks
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.database.dao.AppointmentServiceLineDao
import app.velvitix.core.database.dao.ClientDao
import app.velvitix.core.database.dao.ClientPackageDao
import app.velvitix.core.database.dao.PackageUsageDao
import app.velvitix.core.database.dao.WorkScheduleTransactionDataSource

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapLatest

class AppointmentDetailQueries(
    private val database: VelvitixDatabase,
    private val appointmentDao: AppointmentDao,
    private val clientDao: ClientDao,
    private val clientPackageDao: ClientPackageDao,
    private val packageUsageDao: PackageUsageDao,
    private val appointmentServiceLineDao: AppointmentServiceLineDao,
    private val workScheduleDao: WorkScheduleTransactionDataSource,
) : AppointmentDetailReadSource {
    /**
     * Re-reads whenever any listed table changes. The list must name every table that readSnapshot
     * touches, or edits there will not refresh the screen. mapLatest cancels a read still running
     * when a newer change arrives, and distinctUntilChanged drops results equal to the last one.
     */
    override fun observe(appointmentId: UUID): Flow<EntityMappingResult<AppointmentDetailReadSnapshot>> =
        database.invalidationTracker.createFlow(
            "appointments",
            "clients",
            "client_packages",
            "package_usages",
            "appointment_service_lines",
            "work_schedules",
            emitInitialState = true,
        ).mapLatest {
            // All reads run in one transaction, so a write landing between them cannot mix old and
            // new rows in one snapshot.
            val snapshot = database.withTransaction {
                readSnapshot(appointmentId)
            }
            snapshot.toDomain(appointmentId = appointmentId)
        }.distinctUntilChanged()

    suspend fun readSnapshot(appointmentId: UUID): AppointmentDetailEntitySnapshot? {
        // A missing appointment yields null; every later read depends on its clientId.
        val appointment = appointmentDao.getById(appointmentId) ?: return null
        val client = clientDao.getById(appointment.clientId)
        val activePackageUsages = packageUsageDao.getActiveForClient(appointment.clientId)
        val clientPackages = clientPackageDao.getForClient(appointment.clientId)
        // Appointments are read in chunks to stay within the query parameter limit.
        val usageAppointments = readByUuidChunks(
            activePackageUsages.map { usage -> usage.appointmentId },
            appointmentDao::getByIds,
        )
        // Only this appointment's usages, unlike the client-wide list above.
        val selectedPackageUsages = packageUsageDao.getActiveByAppointmentIds(listOf(appointmentId))
        val serviceLines = appointmentServiceLineDao.getForAppointment(appointmentId)
        val clientAppointments = appointmentDao.getVisibleForClient(appointment.clientId)
        // Not filtered by client or appointment.
        val workSchedules = workScheduleDao.getActiveCandidates()
        return AppointmentDetailEntitySnapshot(
            appointment = appointment,
            client = client,
            clientPackages = clientPackages,
            activePackageUsages = activePackageUsages,
            usageAppointments = usageAppointments,
            activeAppointmentPackageUsages = selectedPackageUsages,
            serviceLines = serviceLines,
            clientAppointments = clientAppointments,
            workSchedules = workSchedules,
        )
    }
}
