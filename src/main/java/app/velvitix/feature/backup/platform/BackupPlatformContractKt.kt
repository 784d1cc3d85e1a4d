/*
 * Activity result contracts for saving a backup as JSON and for picking one to import.
 */
@file:JvmName("BackupPlatformContractKt")

package app.velvitix.feature.backup.platform

import androidx.activity.result.contract.ActivityResultContracts

const val BACKUP_JSON_MIME_TYPE = "application/json"

fun backupCreateDocumentContract(): ActivityResultContracts.CreateDocument {
    return ActivityResultContracts.CreateDocument(BACKUP_JSON_MIME_TYPE)
}

fun backupOpenDocumentContract(): ActivityResultContracts.OpenDocument {
    // OpenDocument takes its MIME filter at launch time, so the caller chooses which types are
    // offered.
    return ActivityResultContracts.OpenDocument()
}
