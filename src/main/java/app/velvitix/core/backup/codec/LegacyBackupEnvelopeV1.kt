package app.velvitix.core.backup.codec

import app.velvitix.core.backup.dto.AppointmentBackupDto
import app.velvitix.core.backup.dto.AppointmentServiceLineBackupDto
import app.velvitix.core.backup.dto.BackupMetadata
import app.velvitix.core.backup.dto.ClientBackupDto
import app.velvitix.core.backup.dto.ClientLedgerEntryBackupDto
import app.velvitix.core.backup.dto.ClientPackageBackupDto
import app.velvitix.core.backup.dto.ExpenseBackupDto
import app.velvitix.core.backup.dto.PackageUsageBackupDto
import app.velvitix.core.backup.dto.ServiceBackupDto
import kotlinx.serialization.Serializable

/**
 * Serializable shape of the legacy backup envelope. Only [metadata] and [clientLedgerEntries]
 * may be absent from the encoded form; every other field is required.
 */
@Serializable
internal data class LegacyBackupEnvelopeV1(
    val schemaVersion: Int,
    val exportedAt: String,
    val metadata: BackupMetadata? = null,
    val clients: List<ClientBackupDto>,
    val appointments: List<AppointmentBackupDto>,
    val clientPackages: List<ClientPackageBackupDto>,
    val packageUsages: List<PackageUsageBackupDto>,
    val clientLedgerEntries: List<ClientLedgerEntryBackupDto>? = null,
    val expenses: List<ExpenseBackupDto>,
    val services: List<ServiceBackupDto>,
    val appointmentServiceLines: List<AppointmentServiceLineBackupDto>,
)
