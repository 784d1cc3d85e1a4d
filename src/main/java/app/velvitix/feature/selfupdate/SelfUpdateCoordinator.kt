/*
 * Runs the self-update state machine and publishes it as a StateFlow of SelfUpdateUiState, with
 * HTTP, file, preference and install work done through injected collaborators. A check reads the
 * manifest with transport.head, parses it and sets the phase to Available or UpToDate. An update
 * reads the manifest again, reuses or downloads the APK in updatesDirectory, verifies its SHA-256
 * and hands the file to the installer. Installer outcomes come back through onInstallStatus, and a
 * pending confirmation is launched once through launchInstallConfirmation. New check or update
 * flows are refused while checkJob or updateJob is active, and errors from preference reads and
 * writes are swallowed.
 */
package app.velvitix.feature.selfupdate

import android.content.Intent
import app.velvitix.feature.selfupdate.data.SelfUpdatePreferences
import app.velvitix.feature.selfupdate.data.SelfUpdateTransport
import app.velvitix.feature.selfupdate.domain.SelfUpdateManifestParser
import app.velvitix.feature.selfupdate.domain.Sha256FileDigest
import app.velvitix.feature.selfupdate.ui.SelfUpdatePresenter
import java.io.File
import java.time.Clock
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the self-update state machine.
 *
 * HTTP, file I/O, version reads and the install handoff all arrive through
 * constructor-injected collaborators.
 *
 * Threading:
 * - [state] is advanced through atomic read-modify-write, so transition decisions are made
 *   against the state they are applied to.
 * - Dedicated [Job]s per flow let [cancelDownload] interrupt [runUpdate].
 */
class SelfUpdateCoordinator(
    installedVersion: SelfUpdateVersion,
    private val transport: SelfUpdateTransport,
    private val preferences: SelfUpdatePreferences,
    private val installer: SelfUpdateInstaller,
    private val updatesDirectory: File,
    private val clock: Clock,
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher,
    private val checkInterval: Duration = DEFAULT_CHECK_INTERVAL,
) : SelfUpdatePresenter {
    /**
     * Cached once, so every newer-than comparison in check and update uses the same code.
     */
    private val installedVersionCode: Long = installedVersion.versionCode

    /**
     * Mutable state behind selfUpdateState; all writes here go through update or compareAndSet
     * rather than assigning value.
     */
    private val state = MutableStateFlow(SelfUpdateUiState(installedVersion = installedVersion))
    override val selfUpdateState: StateFlow<SelfUpdateUiState> = state.asStateFlow()

    /**
     * Handles of the last launched check and update; isBusy treats either active job as a running
     * flow, and cancelDownload cancels updateJob.
     */
    private var checkJob: Job? = null
    private var updateJob: Job? = null

    /**
     * Set by the first checkOnLaunch call even when that call then returns as busy, so a skipped
     * launch check is not retried by later calls.
     */
    private val launchCheckStarted = AtomicBoolean(false)
    /**
     * Marks the one-time read of the persisted dismissal as done, including when that read failed.
     */
    private val dismissedVersionLoaded = AtomicBoolean(false)

    /**
     * The launch check, run at most once per instance. Skipped while any flow is running or
     * while the last check is still inside [checkInterval]. Extra invocations are no-ops.
     */
    fun checkOnLaunch() {
        if (!launchCheckStarted.compareAndSet(false, true)) return
        if (isBusy()) return
        checkJob = scope.launch { runCheck(manual = false) }
    }

    /** Manual check; always re-checks regardless of [checkInterval]. */
    override fun checkForUpdates() {
        if (isBusy()) return
        // A manual check bypasses the due test in runCheck and reports failures as Failed with
        // CHECK.
        checkJob = scope.launch { runCheck(manual = true) }
    }

    /** Downloads and installs the update offered by the current phase. */
    override fun startUpdate() {
        if (isBusy()) return
        // Only these three phases carry an update to retry; a Failed phase from a check may hold a
        // null update, and then nothing starts.
        val update =
            when (val phase = state.value.phase) {
                is SelfUpdatePhase.Available -> phase.update
                is SelfUpdatePhase.AwaitingInstallPermission -> phase.update
                is SelfUpdatePhase.Failed -> phase.update
                else -> null
            } ?: return
        // runUpdate re-reads the manifest first, so a newer offer than the one shown may be the
        // one downloaded.
        updateJob = scope.launch { runUpdate(update) }
    }

    /** Cancels an in-flight download or verification; the partial APK is deleted. */
    override fun cancelDownload() {
        // Only Downloading and Verifying are cancellable; in every other phase this call does
        // nothing.
        when (state.value.phase) {
            is SelfUpdatePhase.Downloading, is SelfUpdatePhase.Verifying -> updateJob?.cancel()
            else -> Unit
        }
    }

    /** Hides the offered version and persists that choice. */
    override fun dismissUpdate() {
        // Reads the update carried by the current UI state; with none, nothing is dismissed or
        // stored.
        val version = state.value.update?.version ?: return
        val code = version.versionCode
        // Applied in memory before the write, so the offer is hidden at once even if persisting
        // fails later.
        state.update { it.copy(dismissedVersionCode = code) }
        scope.launch {
            try {
                preferences.setDismissedVersionCode(code)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (cause: Exception) {
                // Persisting the dismissal is best effort.
            }
        }
    }

    /** Resume after returning from the system install-permission screen. */
    override fun continueAfterInstallPermissionRequest() {
        // Valid only while install() has parked the flow for permission; any other phase ignores
        // the call.
        val pending =
            state.value.phase as? SelfUpdatePhase.AwaitingInstallPermission ?: return
        if (isBusy()) return
        if (installer.canRequestPackageInstalls()) {
            // When the manifest still names the same version, the rerun finds the verified APK
            // kept in updatesDirectory and skips straight to install.
            updateJob = scope.launch { runUpdate(pending.update) }
        } else {
            // Permission still missing after returning becomes a Failed phase, which startUpdate
            // can retry.
            state.update {
                it.copy(
                    phase =
                        SelfUpdatePhase.Failed(
                            update = pending.update,
                            failure = SelfUpdateFailure.INSTALL_PERMISSION,
                        ),
                )
            }
        }
    }

    /**
     * Claims the pending system-confirmation intent and hands it to the activity. Claiming
     * (read → `Installing`) makes the handoff idempotent: a second tap or a recreated
     * activity cannot resubmit the intent.
     */
    override fun launchInstallConfirmation(startActivity: (Intent) -> Boolean) {
        // Null when no confirmation is pending, for instance after an earlier call already claimed
        // it.
        val pending = takeInstallConfirmation() ?: return
        // The phase is already Installing here, so a false launch result must be written back as
        // an install failure.
        if (!pending.confirmation.launch(startActivity)) {
            state.update {
                it.copy(
                    phase = SelfUpdatePhase.Failed(pending.update, SelfUpdateFailure.INSTALL),
                )
            }
        }
    }

    /** Atomically takes the confirmation out of the phase, moving it to `Installing`. */
    private fun takeInstallConfirmation(): SelfUpdatePhase.AwaitingInstallConfirmation? {
        // Compare-and-set loop: it retries when another writer changed state between read and
        // write, and returns null once the phase is no longer awaiting confirmation.
        while (true) {
            val current = state.value
            val confirmation =
                current.phase as? SelfUpdatePhase.AwaitingInstallConfirmation ?: return null
            val next = current.copy(phase = SelfUpdatePhase.Installing(confirmation.update))
            if (state.compareAndSet(current, next)) return confirmation
        }
    }

    /**
     * Maps the installer outcome onto a phase. Outcomes that arrive while the flow is neither
     * installing nor awaiting confirmation are ignored.
     */
    fun onInstallStatus(status: SelfUpdateInstallStatus) {
        // Each outcome is tied to the update named by the Installing or
        // AwaitingInstallConfirmation phase.
        val update =
            when (val phase = state.value.phase) {
                is SelfUpdatePhase.Installing -> phase.update
                is SelfUpdatePhase.AwaitingInstallConfirmation -> phase.update
                else -> return
            }
        val next =
            when (status) {
                is SelfUpdateInstallStatus.PendingUserAction ->
                    SelfUpdatePhase.AwaitingInstallConfirmation(
                        update = update,
                        confirmation = status.confirmation,
                    )
                SelfUpdateInstallStatus.Succeeded -> SelfUpdatePhase.UpToDate
                // Aborted re-offers the same update so startUpdate can begin again; the APK is not
                // deleted here.
                SelfUpdateInstallStatus.Aborted -> SelfUpdatePhase.Available(update)
                SelfUpdateInstallStatus.Failed ->
                    SelfUpdatePhase.Failed(
                        update = update,
                        failure = SelfUpdateFailure.INSTALL,
                    )
            }
        state.update { it.copy(phase = next) }
    }

    /**
     * A finished or cancelled job no longer counts as busy.
     */
    private fun isBusy(): Boolean =
        checkJob?.isActive == true || updateJob?.isActive == true

    private suspend fun runCheck(manual: Boolean) {
        // Loaded before any early return, so the persisted dismissal reaches the UI state on the
        // first check, whether or not it is due.
        ensureDismissedVersionLoaded()
        // A skipped launch check returns here, before the phase is touched.
        if (!manual && !isLaunchCheckDue()) return
        // Captured before Checking overwrites it, so a failed check can restore or reference the
        // prior offer.
        val previousPhase = state.value.phase
        state.update { it.copy(phase = SelfUpdatePhase.Checking) }

        // The APK of the previously offered update survives cleanup so a later update can reuse a
        // finished download; every other entry is deleted.
        val keep = previousPhase.update?.let(::apkFile)
        withContext(ioDispatcher) { cleanUpdatesDirectory(keep = keep) }

        val manifest =
            try {
                // Any non-cancellation error from head becomes null and is handled like an
                // unparseable manifest.
                withContext(ioDispatcher) { transport.head() }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (cause: Exception) {
                null
            }
        val update = manifest?.let(SelfUpdateManifestParser::parse)
        if (update == null) {
            // Manual checks show Failed with CHECK but keep the previous update so startUpdate can
            // still use it; launch checks silently restore the old phase.
            val restored =
                if (manual) {
                    SelfUpdatePhase.Failed(previousPhase.update, SelfUpdateFailure.CHECK)
                } else {
                    previousPhase
                }
            state.update { it.copy(phase = restored) }
            return
        }

        // An equal or older versionCode gives UpToDate; for example, installed 6 against manifest
        // 6 is not newer.
        val next =
            if (update.isNewerThan(installedVersionCode)) {
                SelfUpdatePhase.Available(update)
            } else {
                SelfUpdatePhase.UpToDate
            }
        state.update { it.copy(phase = next) }
        // Stamped only after a successful parse, so a failed check leaves the launch check due
        // next time.
        try {
            preferences.setLastCheckEpochMillis(clock.millis())
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (cause: Exception) {
            // Recording the check time is best effort.
        }
    }

    private suspend fun runUpdate(known: AvailableUpdate) {
        // The manifest is read again so that a stale offer is not downloaded.
        val manifest =
            try {
                withContext(ioDispatcher) { transport.head() }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (cause: Exception) {
                null
            }
        val current = manifest?.let(SelfUpdateManifestParser::parse)

        // A fresh manifest that is no longer newer than the installed version ends the flow;
        // if the manifest cannot be read, the already known update is used.
        if (current != null && !current.isNewerThan(installedVersionCode)) {
            state.update { it.copy(phase = SelfUpdatePhase.UpToDate) }
            return
        }
        // With an unreadable manifest the known update is used; with a readable newer one, that
        // one wins even if it differs from known.
        val update = current ?: known
        // Named by versionCode, for example code 7 gives velvitix-7.apk, so reruns for the same
        // version find the same file.
        val file = apkFile(update)

        try {
            // True when an earlier run left a file whose hash already matches; download and
            // verification are then skipped.
            val downloaded =
                withContext(ioDispatcher) {
                    cleanUpdatesDirectory(keep = file)
                    file.isFile && Sha256FileDigest.matches(file, update.sha256Hex)
                }
            if (!downloaded) {
                state.update {
                    it.copy(
                        phase =
                            SelfUpdatePhase.Downloading(
                                update = update,
                                receivedBytes = 0L,
                                totalBytes = update.contentLength,
                            ),
                    )
                }
                withContext(ioDispatcher) {
                    // Reset for each download, so steps are measured from the last published value
                    // and not from the last chunk.
                    var lastReported = 0L
                    // With PROGRESS_STEP_BYTES at 131072 and 64 KiB chunks, reports go out at
                    // 131072, 262144 and so on, plus one when downloadedBytes equals total; an
                    // unknown total gets no final report, and the missing total falls back to
                    // contentLength.
                    transport.download(file) { downloadedBytes: Long, total: Long? ->
                        // Progress is published every PROGRESS_STEP_BYTES and on completion.
                        if (downloadedBytes - lastReported >= PROGRESS_STEP_BYTES ||
                            total != null && downloadedBytes == total
                        ) {
                            lastReported = downloadedBytes
                            state.update {
                                it.copy(
                                    phase =
                                        SelfUpdatePhase.Downloading(
                                            update = update,
                                            receivedBytes = downloadedBytes,
                                            totalBytes = total ?: update.contentLength,
                                        ),
                                )
                            }
                        }
                    }
                }

                // Verifying follows even when the last progress report was skipped.
                state.update { it.copy(phase = SelfUpdatePhase.Verifying(update)) }
                // Hash-mismatched bytes never reach the installer and are not reused by retry.
                val verified =
                    withContext(ioDispatcher) {
                        Sha256FileDigest.matches(file, update.sha256Hex)
                    }
                if (!verified) {
                    withContext(ioDispatcher) { file.delete() }
                    state.update {
                        it.copy(
                            phase = SelfUpdatePhase.Failed(update, SelfUpdateFailure.VERIFICATION),
                        )
                    }
                    return
                }
            }
        } catch (cancellation: CancellationException) {
            // NonCancellable lets the delete run inside an already cancelled coroutine; the phase
            // returns to Available and the rethrow ends the job as cancelled.
            withContext(NonCancellable + ioDispatcher) { file.delete() }
            state.update { it.copy(phase = SelfUpdatePhase.Available(update)) }
            throw cancellation
        } catch (cause: Exception) {
            // Errors from the download or the digest delete the file too, so a retry starts from
            // zero bytes.
            withContext(NonCancellable + ioDispatcher) { file.delete() }
            state.update {
                it.copy(phase = SelfUpdatePhase.Failed(update, SelfUpdateFailure.DOWNLOAD))
            }
            return
        }

        // Reached only with a file whose hash matched, whether reused or freshly downloaded.
        install(update, file)
    }

    private suspend fun install(update: AvailableUpdate, file: File) {
        // Without the permission, the APK stays in updatesDirectory and the flow waits for
        // continueAfterInstallPermissionRequest.
        if (!installer.canRequestPackageInstalls()) {
            state.update { it.copy(phase = SelfUpdatePhase.AwaitingInstallPermission(update)) }
            return
        }
        // No final phase is set when install returns; Installing holds until onInstallStatus maps
        // the outcome.
        state.update { it.copy(phase = SelfUpdatePhase.Installing(update)) }
        try {
            withContext(ioDispatcher) { installer.install(file) }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (cause: Exception) {
            state.update {
                it.copy(phase = SelfUpdatePhase.Failed(update, SelfUpdateFailure.INSTALL))
            }
        }
    }

    /**
     * Due when nothing is stored, when the read fails, when the stamp lies in the future, or once
     * checkInterval has passed; with 24 h (86,400,000 ms), a check 3 h ago (10,800,000 ms) is not
     * due.
     */
    private suspend fun isLaunchCheckDue(): Boolean {
        val last =
            try {
                preferences.lastCheckEpochMillis()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (cause: Exception) {
                null
            }
        if (last == null) return true
        val elapsedMillis = clock.millis() - last
        // A future-dated stamp (moved device clock) must not disable auto-check forever.
        return elapsedMillis < 0 || elapsedMillis >= checkInterval.toMillis()
    }

    private suspend fun ensureDismissedVersionLoaded() {
        if (dismissedVersionLoaded.get()) return
        val stored =
            try {
                preferences.dismissedVersionCode()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (cause: Exception) {
                null
            }
        dismissedVersionLoaded.set(true)
        if (stored == null) return
        // Keeps a dismissal already set in memory, for example by dismissUpdate before this load
        // finished.
        state.update { current ->
            if (current.dismissedVersionCode == null) {
                current.copy(dismissedVersionCode = stored)
            } else {
                current
            }
        }
    }

    /** Removes every entry except [keep]: stale APKs and broken temporary output go. */
    private fun cleanUpdatesDirectory(keep: File?) {
        // listFiles gives null when the directory is missing, so nothing is removed; keep is
        // matched by File equality on its path, and subdirectories go with their contents.
        updatesDirectory.listFiles()?.forEach { entry ->
            if (entry != keep) entry.deleteRecursively()
        }
    }

    private fun apkFile(update: AvailableUpdate): File =
        File(updatesDirectory, "velvitix-${update.version.versionCode}.apk")

    companion object {
        // Launch checks run only when this long has passed since the last recorded check.
        val DEFAULT_CHECK_INTERVAL: Duration = Duration.ofHours(24)

        /** Minimum number of downloaded bytes between two progress updates. */
        const val PROGRESS_STEP_BYTES: Long = 128L * 1024
    }
}

/**
 * Runs block and turns any non-cancellation exception into null, rethrowing CancellationException
 * so that coroutine cancellation still propagates.
 */
private inline fun <T> attempt(block: () -> T?): T? =
    try {
        block()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        null
    }

