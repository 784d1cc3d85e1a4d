/*
 * Joins the export and import presenter contracts into one interface.
 */
package app.velvitix.feature.backup.ui

interface BackupPresenter : BackupExportPresenter, BackupImportPresenter
