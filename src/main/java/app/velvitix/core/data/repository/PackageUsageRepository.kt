package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.PackageUsage
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/**
 * Consultas de leitura de consumo de pacote ([PackageUsage]). Cada leitura de lista devolve um
 * [EntityMappingResult] da lista mapeada.
 */
interface PackageUsageRepository {
    /** Consumos ativos de um agendamento. */
    fun observeActiveForAppointment(appointmentId: UUID): Flow<EntityMappingResult<List<PackageUsage>>>

    /** Consumos ativos de um cliente. Leitura pura, nao consome credito. */
    fun observeActiveForClient(clientId: UUID): Flow<EntityMappingResult<List<PackageUsage>>>

    /** Historico de consumos de um pacote. */
    fun observeHistoryForPackage(packageId: UUID): Flow<EntityMappingResult<List<PackageUsage>>>
}
