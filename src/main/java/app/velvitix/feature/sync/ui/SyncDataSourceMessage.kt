/*
 * Lists sync data source message kinds as bare constants with no text or severity attached,
 * covering backup, session, binding, connectivity, version and upload outcomes, plus GENERIC.
 */
package app.velvitix.feature.sync.ui

enum class SyncDataSourceMessage {
    BACKUP_NOT_SAVED,
    LOCAL_BACKUP_FAILED,
    SERVER_BACKUP_INVALID,
    SERVER_BACKUP_OFFLINE,
    SERVER_BACKUP_FAILED,
    SESSION_ROTATED,
    BINDING_CHANGED,
    ALREADY_RUNNING,
    OFFLINE,
    SERVICE_UNAVAILABLE,
    CLIENT_OUTDATED,
    SERVER_OUTDATED,
    UPLOAD_OFFLINE,
    UPLOAD_SERVICE_UNAVAILABLE,
    STATE_SUPERSEDED,
    SESSION_UNAVAILABLE,
    ATTENTION,
    UNAVAILABLE_CONFIGURATION,
    GENERIC,
}
