/*
 * Reads a selected document, by string reference, through the ContentResolver. inspect queries
 * only the SIZE column and returns Readable whenever the reference converts to a content URI, with
 * a null size when the query fails or yields nothing usable. openInputStream opens the stream
 * separately, so a Readable inspection does not guarantee that opening will succeed. In both
 * methods, cancellation is rethrown while other runtime exceptions are absorbed.
 */
package app.velvitix.feature.backup.platform

import android.content.ContentResolver
import android.database.Cursor
import android.provider.OpenableColumns
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException

internal class ContentResolverBackupSelectedDocumentAccess(
    private val contentResolver: ContentResolver,
) : BackupSelectedDocumentAccess {
    override fun inspect(documentReference: String): BackupSelectedDocumentInspection {
        val contentUri = documentReference.toContentUriOrNull()
            ?: return BackupSelectedDocumentInspection.InvalidReference
        val declaredSizeBytes = try {
            // use closes the cursor after the size is read. A null cursor leaves the size null.
            contentResolver.query(contentUri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use(::reportedSizeOrNull)
        } catch (_: FileNotFoundException) {
            null
        } catch (_: SecurityException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: UnsupportedOperationException) {
            null
        } catch (exception: RuntimeException) {
            // CancellationException is a RuntimeException, so this check stops the catch-all from
            // swallowing cancellation.
            if (exception is CancellationException) throw exception
            null
        }
        return BackupSelectedDocumentInspection.Readable(reportedSizeBytes = declaredSizeBytes)
    }

    override fun openInputStream(documentReference: String): BackupSelectedDocumentOpenResult {
        val contentUri = documentReference.toContentUriOrNull()
            ?: return BackupSelectedDocumentOpenResult.InvalidReference
        return try {
            val input = contentResolver.openInputStream(contentUri)
                ?: return BackupSelectedDocumentOpenResult.Unavailable
            BackupSelectedDocumentOpenResult.Opened(input)
        } catch (_: FileNotFoundException) {
            BackupSelectedDocumentOpenResult.Unavailable
        } catch (_: SecurityException) {
            BackupSelectedDocumentOpenResult.Unavailable
        } catch (_: IllegalArgumentException) {
            // Unlike the other failures, a rejected argument is reported as a bad reference rather
            // than as an unavailable document.
            BackupSelectedDocumentOpenResult.InvalidReference
        } catch (exception: RuntimeException) {
            if (exception is CancellationException) throw exception
            BackupSelectedDocumentOpenResult.Unavailable
        }
    }

    private fun reportedSizeOrNull(cursor: Cursor): Long? {
        val columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
        // Only the first row is read. A missing column, an empty cursor or a NULL value all mean
        // the size is unknown.
        if (columnIndex < 0 || !cursor.moveToFirst() || cursor.isNull(columnIndex)) return null
        // A negative reported size, for example -1, is treated as unknown and gives null.
        return cursor.getLong(columnIndex).takeIf { it >= 0L }
    }
}
