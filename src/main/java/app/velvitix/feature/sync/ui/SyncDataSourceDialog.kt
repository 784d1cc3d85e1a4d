/*
 * The four kinds of data source dialog this sync screen can show.
 */
package app.velvitix.feature.sync.ui

enum class SyncDataSourceDialog {
    REPLACE_LOCAL,
    REPLACE_SERVER,
    CANCEL,
    RESTART,
}
