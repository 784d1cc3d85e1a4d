package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.Expense
import app.velvitix.core.domain.time.InstantInterval
import kotlinx.coroutines.flow.Flow

/**
 * Consultas de leitura de despesas ([Expense]).
 */
interface ExpenseRepository {
    /**
     * Historico de despesas como estado de carga ([ExpenseHistoryLoad]).
     */
    fun observeHistory(): Flow<ExpenseHistoryLoad>

    /**
     * Despesas [Expense] dentro de [window], como [EntityMappingResult] da lista mapeada.
     */
    fun observeInWindow(window: InstantInterval): Flow<EntityMappingResult<List<Expense>>>
}
