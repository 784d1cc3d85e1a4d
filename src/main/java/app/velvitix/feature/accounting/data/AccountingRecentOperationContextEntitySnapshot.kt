package app.velvitix.feature.accounting.data

import app.velvitix.core.database.entity.AppointmentEntity
import app.velvitix.core.database.entity.ClientEntity
import app.velvitix.core.database.entity.ClientPackageEntity

/**
 * Raw rows read in one transaction, held together until mapped to the domain snapshot.
 */
internal data class AccountingRecentOperationContextEntitySnapshot(
    val clients: List<ClientEntity>,
    val appointments: List<AppointmentEntity>,
    val packages: List<ClientPackageEntity>,
)
