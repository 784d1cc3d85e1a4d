/*
 * Names why loading the editor failed: bad stored data, a database read or a settings read.
 */
package app.velvitix.feature.packages.ui

enum class ClientPackageEditorLoadFailure {
    INVALID_STORED_DATA,
    DATABASE_READ,
    DEVICE_SETTINGS_READ,
}
