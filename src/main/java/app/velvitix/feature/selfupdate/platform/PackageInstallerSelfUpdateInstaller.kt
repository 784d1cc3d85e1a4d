/*
 * Stages an APK file into a full-install PackageInstaller session limited to this app's package
 * and commits it. install creates the session, copies the file into a single entry, syncs it to
 * disk, then commits with a broadcast IntentSender keyed by the session id. The install outcome
 * reaches SelfUpdateInstallStatusReceiver later, not the caller of install. If staging or commit
 * throws an exception, the session is abandoned before the exception is rethrown, so no
 * half-written session lingers.
 */
package app.velvitix.feature.selfupdate.platform

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.app.PendingIntentCompat
import app.velvitix.feature.selfupdate.SelfUpdateInstaller
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * Installs an APK via [PackageInstaller] by streaming the file through a [PackageInstaller.Session].
 * This installer only assembles and commits the session; the result arrives at
 * [SelfUpdateInstallStatusReceiver].
 */
internal class PackageInstallerSelfUpdateInstaller(
    private val context: Context,
) : SelfUpdateInstaller {

    override fun canRequestPackageInstalls(): Boolean =
        context.packageManager.canRequestPackageInstalls()

    override suspend fun install(apk: File) {
        val installer = context.packageManager.packageInstaller
        // The declared session size is the file length read here, and openWrite below uses the
        // same length for its entry.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(apk.length())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
            }
        }
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite(APK_ENTRY_NAME, 0, apk.length()).use { out ->
                    apk.inputStream().use { input -> input.copyTo(out) }
                    session.fsync(out)
                }
                // commit returns once the session is handed to the system, and success, failure or
                // a request for user confirmation arrives later as a broadcast.
                session.commit(statusIntentSender(sessionId))
            }
        } catch (cancellation: CancellationException) {
            // Leave no orphan session behind when staging/commit fails.
            abandonQuietly(installer, sessionId)
            // Rethrowing after the abandon lets coroutine cancellation keep propagating to the
            // caller.
            throw cancellation
        } catch (exception: Exception) {
            abandonQuietly(installer, sessionId)
            throw exception
        }
    }

    private fun statusIntentSender(sessionId: Int): IntentSender {
        val intent = Intent(context, SelfUpdateInstallStatusReceiver::class.java)
            .setAction(SelfUpdateInstallStatusReceiver.ACTION_INSTALL_STATUS)
        // Using the session id as request code gives each session its own PendingIntent, and it is
        // mutable so the installer can add its status extras to the broadcast.
        val pending = requireNotNull(
            PendingIntentCompat.getBroadcast(
                context,
                sessionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT,
                true,
            )
        )
        return pending.intentSender
    }

    /** Best effort: a failed abandon must not mask the original error. */
    private fun abandonQuietly(installer: PackageInstaller, sessionId: Int) {
        try {
            installer.abandonSession(sessionId)
        } catch (ignored: Exception) {
        }
    }

    private companion object {
        const val APK_ENTRY_NAME = "velvitix.apk"
    }
}
