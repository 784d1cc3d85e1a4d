package app.velvitix.core.data.repository

import app.velvitix.core.database.entity.ExpenseEntity

/**
 * Resultado da leitura do historico de despesas: |Rows| carrega as entidades lidas da DAO e
 * |DatabaseReadFailed| representa a falha de leitura como estado, nao como excecao.
 */
sealed interface ExpenseHistorySource {
    /** Sucesso da leitura: as entidades brutas da DAO. */
    data class Rows(val entities: List<ExpenseEntity>) : ExpenseHistorySource

    /** Erro de infraestrutura na leitura. Estado, nao excecao. */
    data object DatabaseReadFailed : ExpenseHistorySource
}
