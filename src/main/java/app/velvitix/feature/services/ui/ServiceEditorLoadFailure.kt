/*
 * Lists the reasons why the service editor can fail to load.
 */
package app.velvitix.feature.services.ui

enum class ServiceEditorLoadFailure {
    NOT_FOUND,
    ARCHIVED_SERVICE,
    INVALID_STORED_DATA,
    DATABASE_READ,
}
