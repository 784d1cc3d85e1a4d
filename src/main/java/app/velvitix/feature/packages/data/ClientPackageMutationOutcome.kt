package app.velvitix.feature.packages.data

/**
 * Описывает, как завершилось сохранение команды.
 */
enum class ClientPackageMutationOutcome {
    /**
     * Carried in ClientPackageMutationCommit next to the saved package and optional ledger entry.
     */
    CREATED,
    VALIDITY_UPDATED,
    PRIOR_USED_UNITS_UPDATED,
    CANCELLED,
    ALREADY_COMMITTED,
}
