/*
 * Maps capped-read errors onto document-read errors and parses references that must be content
 * URIs.
 */
@file:JvmName("BackupImportDocumentReaderKt")

package app.velvitix.feature.backup.platform

import android.content.ContentResolver
import android.net.Uri
import app.velvitix.core.backup.importing.BackupCappedReadError
import app.velvitix.core.backup.importing.BackupImportDocumentReadError

/**
 * A one-to-one mapping; the exhaustive when stops compilation if a new capped error is added
 * without a mapping.
 */
internal fun BackupCappedReadError.toDocumentError(): BackupImportDocumentReadError =
    when (this) {
        BackupCappedReadError.FILE_TOO_LARGE -> BackupImportDocumentReadError.FILE_TOO_LARGE
        BackupCappedReadError.INVALID_UTF8 -> BackupImportDocumentReadError.INVALID_UTF8
        BackupCappedReadError.READ_FAILED -> BackupImportDocumentReadError.READ_FAILED
    }

internal fun String.toContentUriOrNull(): Uri? =
    try {
        Uri.parse(this).takeIf { uri ->
            uri.scheme == ContentResolver.SCHEME_CONTENT && !uri.authority.isNullOrBlank()
        }
    } catch (_: IllegalArgumentException) {
        null
    }
