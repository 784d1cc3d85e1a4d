/*
 * Opens documents for writing and deletes them, by string target, through the ContentResolver.
 * Only content: URIs that name an authority are accepted. Each call parses its target first and
 * turns an unusable target into InvalidTarget or false. The expected platform exceptions become
 * Unavailable or false rather than propagating to the caller.
 */
package app.velvitix.feature.backup.platform

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import java.io.FileNotFoundException

internal class ContentResolverBackupCreatedDocumentAccess(
    private val contentResolver: ContentResolver,
) : BackupCreatedDocumentAccess {
    override fun openOutputStream(targetUri: String): BackupDocumentOpenResult {
        val contentUri = targetUri.toContentUriOrNull() ?: return BackupDocumentOpenResult.InvalidTarget
        return try {
            // Mode "w" opens the document for writing. A null stream from the resolver is reported
            // the same way as a thrown open failure.
            val output = contentResolver.openOutputStream(contentUri, WRITE_MODE)
            if (output == null) {
                BackupDocumentOpenResult.Unavailable
            } else {
                BackupDocumentOpenResult.Opened(output)
            }
        } catch (_: FileNotFoundException) {
            BackupDocumentOpenResult.Unavailable
        } catch (_: SecurityException) {
            BackupDocumentOpenResult.Unavailable
        } catch (_: IllegalArgumentException) {
            BackupDocumentOpenResult.Unavailable
        }
    }

    override fun deleteCreatedDocument(targetUri: String): Boolean {
        val contentUri = targetUri.toContentUriOrNull() ?: return false
        return try {
            // Returns the provider's own success flag. Each exception caught below is treated as
            // the document not being deleted.
            DocumentsContract.deleteDocument(contentResolver, contentUri)
        } catch (_: FileNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        } catch (_: IllegalArgumentException) {
            false
        } catch (_: UnsupportedOperationException) {
            false
        }
    }

    private fun String.toContentUriOrNull(): Uri? {
        val uri = Uri.parse(this)
        return if (uri.scheme == ContentResolver.SCHEME_CONTENT && !uri.authority.isNullOrBlank()) {
            uri
        } else {
            null
        }
    }

    private companion object {
        const val WRITE_MODE = "w"
    }
}
