/*
 * Chooses between the main import page and the review page.
 */
package app.velvitix.feature.backup.ui

enum class BackupImportScreen {
    MAIN,
    REVIEW,
}
