/*
 * Turns a prepared backup file into a FileProvider content URI, but only when the file sits
 * exactly one session directory below the managed cache directory. The checks run in a fixed
 * order: filename pattern and regular file, managed directory not a symlink, file not a symlink,
 * then the canonical parent chain and session name, and only then URI creation. Each stage returns
 * a specific failure rather than throwing.
 */
package app.velvitix.feature.backup.platform

import android.content.Context
import androidx.core.content.FileProvider
import app.velvitix.core.backup.export.BackupExportStorageContract
import java.io.File
import java.io.IOException
import java.nio.file.Files

/**
 * Android-bound backup share URI factory producing app-owned `content:` URIs through
 * FileProvider for managed backup files.
 */
class AndroidBackupShareUriFactory(context: Context) {
    private val applicationContext = context.applicationContext
    /**
     * Resolved once at construction; create takes its canonical form on every call for the parent
     * comparison.
     */
    private val managedDirectory = backupShareCacheDirectory(applicationContext)
    private val authority =
        "${applicationContext.packageName}$BACKUP_SHARE_AUTHORITY_SUFFIX"

    fun create(preparedFile: File): BackupShareUriResult {
        if (!preparedFile.isFile || !BackupExportStorageContract.managedFilename.matches(preparedFile.name)) {
            return BackupShareUriResult.Failure(BackupShareUriFailure.SOURCE_UNAVAILABLE)
        }
        // Resolving canonical paths can throw on I/O or permission errors, and both count as an
        // unavailable source.
        val canonicalManagedDirectory = try {
            if (Files.isSymbolicLink(managedDirectory.toPath())) {
                return BackupShareUriResult.Failure(BackupShareUriFailure.OUTSIDE_MANAGED_DIRECTORY)
            }
            managedDirectory.canonicalFile
        } catch (error: IOException) {
            return BackupShareUriResult.Failure(BackupShareUriFailure.SOURCE_UNAVAILABLE)
        } catch (error: SecurityException) {
            return BackupShareUriResult.Failure(BackupShareUriFailure.SOURCE_UNAVAILABLE)
        }
        val canonicalFile = try {
            // The canonical path is resolved first, but the symlink test uses the original path,
            // so a link is rejected even when its target lies inside the managed directory.
            val canonical = preparedFile.canonicalFile
            if (Files.isSymbolicLink(preparedFile.toPath())) {
                return BackupShareUriResult.Failure(BackupShareUriFailure.OUTSIDE_MANAGED_DIRECTORY)
            }
            canonical
        } catch (error: IOException) {
            return BackupShareUriResult.Failure(BackupShareUriFailure.SOURCE_UNAVAILABLE)
        } catch (error: SecurityException) {
            return BackupShareUriResult.Failure(BackupShareUriFailure.SOURCE_UNAVAILABLE)
        }
        val sessionDirectory = canonicalFile.parentFile
        // For managed/session/file.ext the session's parent must equal the canonical managed
        // directory; a file placed directly in managed, or two levels down, fails here.
        if (
            sessionDirectory == null ||
            sessionDirectory.parentFile != canonicalManagedDirectory ||
            !sessionDirectory.isDirectory ||
            Files.isSymbolicLink(sessionDirectory.toPath()) ||
            !BackupExportStorageContract.isManagedSessionDirectoryName(sessionDirectory.name)
        ) {
            return BackupShareUriResult.Failure(BackupShareUriFailure.OUTSIDE_MANAGED_DIRECTORY)
        }
        return try {
            val uri = FileProvider.getUriForFile(applicationContext, authority, canonicalFile)
            // A URI without the content scheme is reported as a creation failure, not as success.
            if (uri.scheme != "content") {
                BackupShareUriResult.Failure(BackupShareUriFailure.URI_CREATION_FAILED)
            } else {
                BackupShareUriResult.Success(BackupSharedFile(uri))
            }
        } catch (error: IllegalArgumentException) {
            BackupShareUriResult.Failure(BackupShareUriFailure.URI_CREATION_FAILED)
        } catch (error: SecurityException) {
            BackupShareUriResult.Failure(BackupShareUriFailure.URI_CREATION_FAILED)
        }
    }

    private companion object {
        /**
         * Must equal the launcher's suffix, or every URI made here fails the launcher's authority
         * check.
         */
        const val BACKUP_SHARE_AUTHORITY_SUFFIX = ".backup-files"
    }
}
