/*
 * Contract that drives the data-source decision: most calls return the next SyncDataSourceStep,
 * while the two backup calls return their own result types.
 */
package app.velvitix.feature.sync.data

interface SyncDataSourceGateway {
    suspend fun classify(): SyncDataSourceStep
    suspend fun choose(useServer: Boolean): SyncDataSourceStep
    suspend fun continueOperation(): SyncDataSourceStep
    suspend fun cancelOperation(): SyncDataSourceStep
    suspend fun prepareBackup(): SyncBackupPreparation
    /**
     * The target URI is nullable, and the result reports a saved, cancelled or failed save.
     */
    suspend fun completeBackupSave(targetUri: String?): SyncBackupCompletion
    suspend fun confirmDestructiveReplacement(): SyncDataSourceStep
    suspend fun restartReview(): SyncDataSourceStep
}
