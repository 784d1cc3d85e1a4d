/*
 * Writes backup files atomically into a fresh per-export session directory under one preparation
 * directory, and sweeps away older sessions and stray backup files. writeAtomically checks the
 * name and the directory, writes through a hidden temp file, syncs it, renames it onto the target,
 * and only then runs cleanup while keeping the new target's session. Every public method is
 * synchronized on the instance, so within one store a write and a sweep never interleave. Each
 * path is checked against symbolic links and against a canonical parent that differs from the
 * expected directory. Cleanup and delete swallow I/O and security errors instead of throwing.
 */
package app.velvitix.core.backup.export

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal class BackupPreparedFileStore(
    private val directory: File,
) {
    @Synchronized
    fun cleanupStaleManagedFiles() {
        try {
            // A missing or symlinked root is left untouched, so a sweep never follows a link out
            // of the preparation area.
            if (!directory.exists() || Files.isSymbolicLink(directory.toPath())) return
            val canonicalDirectory = directory.canonicalFile
            if (!canonicalDirectory.isDirectory) return
            // A null retained target makes every managed session eligible for removal.
            cleanupStaleManagedFiles(canonicalDirectory, retainedTarget = null)
        } catch (e: IOException) {
        } catch (e: SecurityException) {
        }
    }

    @Synchronized
    @Throws(IOException::class, SecurityException::class)
    fun writeAtomically(
        filename: String,
        write: (OutputStream) -> Unit,
    ): File {
        // A bad name fails with IllegalArgumentException from require, before any directory is
        // created.
        requireSafeFilename(filename)
        val canonicalDirectory = requirePreparedDirectory()

        // Each export gets its own session directory inside the preparation directory.
        val sessionDirectory = Files.createTempDirectory(
            canonicalDirectory.toPath(),
            "export-",
        ).toFile()
        val target = File(sessionDirectory, filename)
        // The session was just created, but its canonical path is still checked to sit directly
        // under the root before anything is written.
        requireContainedRegularTarget(canonicalDirectory, sessionDirectory, target)

        // The finally block reads this flag, so it must be set only after the rename succeeds.
        var committed = false
        // The temp name uses the same prefix and suffix that isManagedSessionArtifact accepts, so
        // a leftover temp file from a crash is still removable later.
        val tempFile = File.createTempFile(".velvitix-backup-", ".tmp", sessionDirectory)
        try {
            FileOutputStream(tempFile).use { fileOutput ->
                val buffered = BufferedOutputStream(fileOutput)
                write(buffered)
                // The buffer is flushed and then synced to the descriptor, so the bytes reach
                // storage before the rename makes the file visible.
                buffered.flush()
                fileOutput.fd.sync()
            }
            // With ATOMIC_MOVE, readers see either no target or a complete one; a filesystem that
            // cannot do it throws, and the finally block removes the temp file.
            Files.move(
                tempFile.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            committed = true
            // Cleanup swallows its own errors, so a failed sweep never hides a successful write.
            cleanupStaleManagedFiles(canonicalDirectory, retainedTarget = target)
            return target
        } finally {
            // On any failure the temp file is removed, then the session directory if nothing else
            // is in it.
            if (!committed) {
                try {
                    Files.deleteIfExists(tempFile.toPath())
                } catch (e: IOException) {
                } catch (e: SecurityException) {
                }
                tryDeleteEmptySession(canonicalDirectory, sessionDirectory)
            }
        }
    }

    @Synchronized
    fun delete(file: File): Boolean {
        // Every rejection or error yields false rather than an exception.
        return try {
            if (!directory.exists() || Files.isSymbolicLink(directory.toPath())) return false
            val canonicalDirectory = directory.canonicalFile
            val canonicalFile = file.canonicalFile
            // The file must sit directly inside a managed session directory, not in the root or
            // deeper.
            val sessionDirectory = canonicalFile.parentFile ?: return false
            if (!isManagedSessionDirectory(canonicalDirectory, sessionDirectory)) return false
            // The original path is checked here because canonicalFile has already resolved any
            // link.
            if (Files.isSymbolicLink(file.toPath())) return false
            if (!BackupExportStorageContract.managedFilename.matches(canonicalFile.name)) return false
            if (!canonicalFile.isFile) return false
            val deleted = Files.deleteIfExists(canonicalFile.toPath())
            // The session directory goes only once its last entry is gone.
            if (deleted) tryDeleteEmptySession(canonicalDirectory, sessionDirectory)
            deleted
        } catch (e: IOException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }

    @Throws(IOException::class, SecurityException::class)
    private fun requirePreparedDirectory(): File {
        if (Files.isSymbolicLink(directory.toPath())) {
            throw IOException("Backup preparation directory must not be a symbolic link")
        }
        // mkdirs can fail when the directory appeared meanwhile, so isDirectory is checked before
        // treating that as an error.
        if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory) {
            throw IOException("Backup preparation directory could not be created")
        }
        if (!directory.isDirectory) {
            throw IOException("Backup preparation path is not a directory")
        }
        return directory.canonicalFile
    }

    @Throws(IOException::class, SecurityException::class)
    private fun requireContainedRegularTarget(
        canonicalDirectory: File,
        sessionDirectory: File,
        target: File,
    ) {
        if (!isManagedSessionDirectory(canonicalDirectory, sessionDirectory)) {
            throw IOException("Backup session escapes the preparation directory")
        }
        // Comparing canonical parents rejects names that would resolve outside the session
        // directory.
        if (target.canonicalFile.parentFile != sessionDirectory.canonicalFile) {
            throw IOException("Backup target escapes the preparation directory")
        }
        if (Files.isSymbolicLink(target.toPath())) {
            throw IOException("Backup target must not be a symbolic link")
        }
        if (target.exists() && !target.isFile) {
            throw IOException("Backup target is not a regular file")
        }
    }

    private fun cleanupStaleManagedFiles(
        canonicalDirectory: File,
        retainedTarget: File?,
    ) {
        // Sorting by name fixes the order, and take after filter caps one pass at 64 candidates.
        // For example, with 70 eligible entries the 6 last by name wait for a later pass. An
        // exception stops the rest of the pass.
        try {
            (canonicalDirectory.listFiles() ?: emptyArray())
                .asSequence()
                .sortedBy { it.name }
                .filter { candidate ->
                    !Files.isSymbolicLink(candidate.toPath()) &&
                        (isLegacyManagedBackupArtifact(candidate) || isManagedSessionDirectory(canonicalDirectory, candidate))
                }
                .take(MAX_STALE_CLEANUP_FILES)
                .forEach { candidate ->
                    if (isLegacyManagedBackupArtifact(candidate)) {
                        Files.deleteIfExists(candidate.toPath())
                    } else if (retainedTarget?.parentFile?.canonicalFile != candidate.canonicalFile) {
                        deleteManagedSessionDirectory(canonicalDirectory, candidate)
                    }
                }
        } catch (e: IOException) {
        } catch (e: SecurityException) {
        }
    }

    private fun requireSafeFilename(filename: String) {
        require(BackupExportStorageContract.managedFilename.matches(filename)) {
            "Backup filename must match the managed Velvitix UTC format"
        }
    }

    private fun isManagedSessionDirectory(
        canonicalDirectory: File,
        candidate: File,
    ): Boolean {
        // Both the original path and its canonical parent are checked, so a link named like a
        // session is never treated as one.
        return candidate.isDirectory &&
            !Files.isSymbolicLink(candidate.toPath()) &&
            candidate.canonicalFile.parentFile == canonicalDirectory &&
            BackupExportStorageContract.isManagedSessionDirectoryName(candidate.name)
    }

    @Throws(IOException::class)
    private fun deleteManagedSessionDirectory(
        canonicalDirectory: File,
        candidate: File,
    ) {
        if (!isManagedSessionDirectory(canonicalDirectory, candidate)) return
        val canonicalCandidate = candidate.canonicalFile
        val children = canonicalCandidate.listFiles() ?: return
        // A session with 5 or more entries is left alone.
        if (children.size > MAX_MANAGED_FILES_PER_SESSION) return
        // Only remove the session when every entry is a plain file this store created.
        if (children.any { child ->
                Files.isSymbolicLink(child.toPath()) ||
                    child.canonicalFile.parentFile != canonicalCandidate ||
                    !child.isFile ||
                    !isManagedSessionArtifact(child)
            }
        ) {
            return
        }
        // Children go first because deleting a non-empty directory throws, and that error reaches
        // the caller's catch.
        children.forEach { Files.deleteIfExists(it.toPath()) }
        Files.deleteIfExists(canonicalCandidate.toPath())
    }

    private fun tryDeleteEmptySession(
        canonicalDirectory: File,
        sessionDirectory: File,
    ) {
        try {
            if (!isManagedSessionDirectory(canonicalDirectory, sessionDirectory)) return
            val remaining = sessionDirectory.listFiles() ?: return
            // Only an empty session is removed, so a committed target or foreign file keeps it
            // alive.
            if (remaining.isEmpty()) Files.deleteIfExists(sessionDirectory.toPath())
        } catch (e: IOException) {
        } catch (e: SecurityException) {
        }
    }

    private fun isLegacyManagedBackupArtifact(file: File): Boolean {
        // Unlike isManagedSessionArtifact, this also requires a regular file, since it is applied
        // to loose top-level entries.
        return file.isFile &&
            (
                BackupExportStorageContract.managedFilename.matches(file.name) ||
                    (file.name.startsWith(".velvitix-backup-") && file.name.endsWith(".tmp"))
                )
    }

    private fun isManagedSessionArtifact(file: File): Boolean {
        return BackupExportStorageContract.managedFilename.matches(file.name) ||
            (file.name.startsWith(".velvitix-backup-") && file.name.endsWith(".tmp"))
    }

    private companion object {
        // Upper bound of entries a session directory may hold and still be removed.
        const val MAX_MANAGED_FILES_PER_SESSION = 4

        // Upper bound of top-level entries examined in one cleanup pass.
        const val MAX_STALE_CLEANUP_FILES = 64
    }
}
