/*
 * Runs the real VelvitixApplication under Robolectric to check that sending the app to the
 * background queues the unique sync-background-flush work, and that running
 * SyncBackgroundFlushWorker uploads a pending change. The order matters. AppStandIns starts before
 * the application. Then an account is registered and its first sync finishes, a client is written
 * and counted as pending, and only after that does the activity stop. The worker is run directly
 * through TestListenableWorkerBuilder, and afterwards nothing is pending.
 */
package app.velvitix.core.sync

import androidx.activity.ComponentActivity
import androidx.startup.InitializationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.velvitix.app.AppStandIns
import app.velvitix.app.VelvitixApplication
import app.velvitix.app.environment.SyncBackgroundFlushWorker
import app.velvitix.core.auth.session.AuthDeviceMetadata
import app.velvitix.core.auth.session.AuthSessionState
import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.domain.model.Client
import app.velvitix.stubs.auth.AuthStandInServer
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The background flush as the app starts it: ProcessLifecycleOwner's stop queues the flush worker, which sends the pending change. */
@RunWith(RobolectricTestRunner::class)
class SyncBackgroundFlushTest {
    @Test
    fun goingToTheBackgroundFlushesAPendingChange() = runBlocking<Unit> {
        // What Android does when the process starts: androidx.startup starts WorkManager and ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.velvitix.androidx-startup")
        val app = RuntimeEnvironment.getApplication() as VelvitixApplication
        // The test needs the sync wiring that the application built, and checkNotNull stops it at
        // once if that wiring is absent.
        val sync = checkNotNull(app.syncComponents)
        // This is the only started activity, so stopping it later leaves the process with no
        // visible activity.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // Registration runs in order: begin, submit, confirm with the code the server recorded for
        // this email, then complete.
        val attempt = sync.sessionManager.beginRegistration(EMAIL)
        sync.sessionManager.submitRegistration(attempt)
        sync.sessionManager.confirmRegistration(attempt, server.sentCodes.getValue(EMAIL))
        sync.sessionManager.completeRegistration(attempt, "correct horse battery staple", AuthDeviceMetadata("Robolectric", "0.2.0"))
        // Signing in binds the (empty) device to the (empty) account.
        withTimeoutOrNull(20_000) { sync.coordinator.status.first { it.lastSuccessAt != null && !it.isRunning } }
            ?: throw AssertionError("sync status stayed ${sync.coordinator.status.value}")

        val id = UUID.randomUUID()
        // A committed write through the application's persistence, which is the path that makes
        // the coordinator count a pending change.
        app.appContainer.persistence.transactionRunner.write<Unit, Nothing> {
            insertClient(Client.createOrNull(id = id, name = "Анна", createdAt = now)!!)
            VelvitixTransactionDecision.Commit(Unit)
        }
        // The coordinator counts the change on its own scope; a user leaves the app after that.
        withTimeoutOrNull(20_000) { sync.coordinator.status.first { it.pendingChangeCount > 0 } }
            ?: throw AssertionError("the change stayed uncounted: ${sync.coordinator.status.value}")
        // Pausing and then stopping the only activity is what lets ProcessLifecycleOwner report
        // that the process has stopped.
        activity.pause().stop()
        // ProcessLifecycleOwner reports the stop a moment after the last activity stops.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        // The flow emits an empty list until the unique work exists, so waiting for a non-empty
        // list avoids asserting too early.
        val flush = withTimeoutOrNull(20_000) {
            WorkManager.getInstance(app).getWorkInfosForUniqueWorkFlow("sync-background-flush").first { it.isNotEmpty() }
        }
        // single() also requires that exactly one work item exists under that name.
        assertEquals(WorkInfo.State.ENQUEUED, flush?.single()?.state)
        // WorkManager runs it once the device is online (a constraint Robolectric's connectivity never meets).
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<SyncBackgroundFlushWorker>(app).build().doWork())
        // Nothing is pending after the worker's run, so the flush uploaded the change.
        assertEquals(0, sync.coordinator.status.value.pendingChangeCount)
        val session = (sync.sessionManager.loadState() as AuthSessionState.Authenticated).session
        // The staged graph for this account and device holds exactly the one client written above,
        // since the account started empty.
        assertEquals(listOf(id), sync.stager.stageFullGraph(session.accountId, session.deviceId).records.map { it.id })
    }

    companion object {
        private const val EMAIL = "master@example.com"
        /**
         * Set in BeforeClass and read when the test confirms the registration code.
         */
        private lateinit var server: AuthStandInServer

        /** The stand-ins are up, and the server setting points at them, before the application starts. */
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            server = AppStandIns.start()
        }

        @JvmStatic
        @AfterClass
        fun stopStandIns() = AppStandIns.stop(server)
    }
}
