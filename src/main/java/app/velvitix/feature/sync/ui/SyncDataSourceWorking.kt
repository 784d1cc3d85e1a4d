/*
 * Lists the distinct operations the data source flow can report as in progress.
 */
package app.velvitix.feature.sync.ui

enum class SyncDataSourceWorking {
    LOADING,
    CHOICE,
    LOCAL_BACKUP,
    SERVER_BACKUP,
    CONTINUE,
    CONTINUE_RECOVERY,
    REPLACE_LOCAL,
    REPLACE_SERVER,
    INITIAL_UPLOAD,
    CANCEL,
    BACKUP_PROOF
}
