package app.velvitix.feature.accounting.data

import app.velvitix.core.database.entity.AppointmentEntity
import app.velvitix.core.database.entity.ClientEntity
import app.velvitix.core.database.entity.ClientPackageEntity

/** Client, appointment and package entities read together. */
internal data class AccountingOperationsContextEntitySnapshot(
    val clients: List<ClientEntity>,
    val appointments: List<AppointmentEntity>,
    val packages: List<ClientPackageEntity>,
)
