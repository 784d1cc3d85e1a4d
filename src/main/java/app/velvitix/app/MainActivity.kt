/*
 * Builds every screen-level view model for the single activity, wires them together, and hosts the
 * Compose tree inside a toast host and two account gates. Each view model is a lazy property. On
 * first read it pulls dependencies from the application's container and asks ViewModelProvider for
 * the activity-scoped instance. Several share the root view model as presenter or retry
 * coordinator, and some read another lazy property, which creates that one first. onCreate first
 * settles a pending backup-root reset, which may hand off to another activity and finish. It then
 * starts reminder observation and the launch update check before setContent. Sync presenters fall
 * back to no-op objects when the container has no account-sync stack.
 */
package app.velvitix.app

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.app.environment.AccountAuthComponents
import app.velvitix.app.environment.VelvitixRootViewModel
import app.velvitix.app.environment.VelvitixToastViewModel
import app.velvitix.core.auth.session.AuthDeviceMetadata
import app.velvitix.core.designsystem.VelvitixTheme
import app.velvitix.core.designsystem.VelvitixToastHost
import app.velvitix.feature.account.ui.AccountAccessViewModel
import app.velvitix.feature.account.ui.AccountDeletionRecoveryGate
import app.velvitix.feature.account.ui.AccountDeletionRecoveryViewModel
import app.velvitix.feature.account.ui.AccountDeletionViewModel
import app.velvitix.feature.account.ui.AccountGate
import app.velvitix.feature.account.ui.AccountGateViewModel
import app.velvitix.feature.account.ui.AccountPasswordChangeViewModel
import app.velvitix.feature.account.ui.AccountToastRelay
import app.velvitix.feature.accounting.ui.AccountingViewModel
import app.velvitix.feature.appointments.ui.AppointmentsViewModel
import app.velvitix.feature.backup.platform.AndroidBackupShareLauncher
import app.velvitix.feature.backup.ui.BackupViewModel
import app.velvitix.feature.backup.ui.LockedStateBackupExportViewModel
import app.velvitix.feature.clients.platform.AndroidClientCommunicationLauncher
import app.velvitix.feature.clients.ui.ClientContactImportViewModel
import app.velvitix.feature.clients.ui.ClientsViewModel
import app.velvitix.feature.expenses.ui.ExpensesViewModel
import app.velvitix.feature.onboarding.ui.OnboardingViewModel
import app.velvitix.feature.packages.ui.PackagesViewModel
import app.velvitix.feature.reminders.platform.AndroidReminderPermission
import app.velvitix.feature.reminders.platform.AndroidSystemNotificationSettingsLauncher
import app.velvitix.feature.reminders.ui.NotificationSettingsViewModel
import app.velvitix.feature.scheduling.ui.SchedulingViewModel
import app.velvitix.feature.selfupdate.ui.SelfUpdateInstallConfirmationEffect
import app.velvitix.feature.selfupdate.ui.SelfUpdateTodayBanner
import app.velvitix.feature.selfupdate.ui.SelfUpdateVersionRow
import app.velvitix.feature.services.ui.ServicesViewModel
import app.velvitix.feature.settings.platform.AndroidAboutExternalLinkLauncher
import app.velvitix.feature.settings.ui.AboutAppInfo
import app.velvitix.feature.settings.ui.SettingsViewModel
import app.velvitix.feature.sync.data.AccountSyncDataSourceGateway
import app.velvitix.feature.sync.ui.SyncConflictsPresenter
import app.velvitix.feature.sync.ui.SyncConflictsViewModel
import app.velvitix.feature.sync.ui.SyncDataSourcePresenter
import app.velvitix.feature.sync.ui.SyncDataSourceViewModel
import app.velvitix.feature.sync.ui.SyncSurfacePresenter
import app.velvitix.feature.sync.ui.SyncSurfaceViewModel
import app.velvitix.feature.sync.ui.UnavailableSyncConflictsPresenter
import app.velvitix.feature.sync.ui.UnavailableSyncDataSourcePresenter
import app.velvitix.feature.sync.ui.UnavailableSyncSurfacePresenter
import app.velvitix.feature.today.ui.TodayViewModel
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

/**
 * Holds no mutable state of its own besides the lazy delegates. Every view model instance lives in
 * the activity's ViewModelStore, so ViewModelProvider hands back the same instance after a
 * configuration change and calls a factory only when none exists yet.
 */
class MainActivity : ComponentActivity() {
    /**
     * LazyThreadSafetyMode.NONE skips locking, which holds only while each first read happens on
     * one thread; the reads shown happen in onCreate and in composition, both on the main thread.
     * This root instance is handed to many other factories under different roles (client detail
     * presenter, retry coordinator, shared read presenters), so they all see one shared object.
     */
    private val velvitixRootViewModel: VelvitixRootViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // The cast requires the running application object to be a VelvitixApplication; any other
        // type throws ClassCastException on first access.
        val container = (application as VelvitixApplication).appContainer
        // ViewModelProvider(...)[Class] returns the stored instance when one exists, so the
        // factory and the container values it captures are used only on first creation.
        ViewModelProvider(
            this,
            VelvitixRootViewModel.factory(
                clientDetailQueries = container.persistence.clientDetailQueries,
                clientAccountingQueries = container.persistence.clientAccountingQueries,
                clientPackageQueries = container.persistence.clientPackageQueries,
                appointmentDetailQueries = container.persistence.appointmentDetailQueries,
                clientLedgerRepository = container.persistence.clientLedgerRepository,
                expenseRepository = container.persistence.expenseRepository,
                deviceSettingsRepository = container.deviceSettingsRepository,
                clock = container.clock,
                zoneIdProvider = container.zoneIdProvider,
                computationDispatcher = container.dispatchers.computation,
            ),
        )[VelvitixRootViewModel::class.java]
    }

    /**
     * Built with no container dependencies. Its presenter is shared by the toast host and the
     * backup-restored toast action in setContent.
     */
    private val toastViewModel: VelvitixToastViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this, VelvitixToastViewModel.factory())[VelvitixToastViewModel::class.java]
    }

    /**
     * Reading velvitixRootViewModel here forces the root view model into existence before this
     * one, since it serves as both clientDetailPresenter and clientDetailRetryCoordinator.
     */
    private val clientsViewModel: ClientsViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val container = (application as VelvitixApplication).appContainer
        ViewModelProvider(
            this,
            ClientsViewModel.factory(
                clientQueries = container.persistence.clientQueries,
                clientMutations = container.persistence.clientMutations,
                clock = container.clock,
                zoneIdProvider = container.zoneIdProvider,
                computationDispatcher = container.dispatchers.computation,
                clientDetailPresenter = velvitixRootViewModel,
                clientDetailRetryCoordinator = velvitixRootViewModel,
            ),
        )[ClientsViewModel::class.java]
    }

    /**
     * Gets the client queries and mutations from persistence plus the contact import source, and
     * reads no other view model property, so creating it creates nothing else.
     */
    private val clientContactImportViewModel: ClientContactImportViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val container = (application as VelvitixApplication).appContainer
        ViewModelProvider(
            this,
            ClientContactImportViewModel.factory(
                contactSource = container.clientContactImportSource,
                clientQueries = container.persistence.clientQueries,
                clientMutations = container.persistence.clientMutations,
                zoneIdProvider = container.zoneIdProvider,
                computationDispatcher = container.dispatchers.computation,
            ),
        )[ClientContactImportViewModel::class.java]
    }

    /**
     * locale and is24Hour are read only when this factory runs. Because ViewModelProvider reuses a
     * stored instance after the activity is recreated, a later locale or clock-format change does
     * not reach it through this path. For example, an instance created under a 12-hour setting
     * keeps is24Hour = false.
     */
    private val onboardingViewModel: OnboardingViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val container = (application as VelvitixApplication).appContainer
        ViewModelProvider(
            this,
            OnboardingViewModel.factory(
                deviceSettingsPresenter = velvitixRootViewModel,
                deviceSettingsRepository = container.deviceSettingsRepository,
                workScheduleMutations = container.persistence.workScheduleMutations,
                warningDetailsSource = container.persistence.schedulingWarningDetailsSource,
                uuidGenerator = container.uuidGenerator,
                clock = container.clock,
                zoneIdProvider = container.zoneIdProvider,
                locale = resources.configuration.locales[0],
                is24Hour = DateFormat.is24HourFormat(this),
            ),
        )[OnboardingViewModel::class.java]
    }

    /**
     * Uses the root view model in three roles (dashboard shared reads, read presenter, retry
     * coordinator). initialLocale is the configuration's first locale at the moment of creation.
     */
    private val accountingViewModel: AccountingViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val container = (application as VelvitixApplication).appContainer
        ViewModelProvider(
            this,
            AccountingViewModel.factory(
                dashboardQueries = container.persistence.accountingDashboardQueries,
                recentOperationContextSource = container.persistence.accountingRecentOperationContextSource,
                operationsContextSource = container.persistence.accountingOperationsContextSource,
                dashboardSharedReadPresenter = velvitixRootViewModel,
                readPresenter = velvitixRootViewModel,
                retryCoordinator = velvitixRootViewModel,
                ledgerMutator = container.persistence.clientLedgerMutations,
                clock = container.clock,
                zoneIdProvider = container.zoneIdProvider,
                computationDispatcher = container.dispatchers.computation,
                initialLocale = resources.configuration.locales[0],
            ),
        )[AccountingViewModel::class.java]
    }

    /**
     * Expense history reads come through the root view model, which was built with the expense
     * repository; this view model receives only the mutations.
     */
    private val expensesViewModel: ExpensesViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val container = (application as VelvitixApplication).appContainer
        ViewModelProvider(
            this,
            ExpensesViewModel.factory(
                historyReadPresenter = velvitixRootViewModel,
                mutations = container.persistence.expenseMutations,
                clock = container.clock,
                zoneIdProvider = container.zoneIdProvider,
            ),
        )[ExpensesViewModel::class.java]
    }

    /**
     * Independent of every other view model; it needs only service queries, service mutations and
     * the computation dispatcher.
     */
    private val servicesViewModel: ServicesViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val container = (application as VelvitixApplication).appContainer
        ViewModelProvider(
            this,
            ServicesViewModel.factory(
                serviceQueries = container.persistence.serviceQueries,
                serviceMutations = container.persistence.serviceMutations,
                computationDispatcher = container.dispatchers.computation,
            ),
        )[ServicesViewModel::class.java]
    }

    /**
     * Uses the root view model for reads and retries. settingsViewModel reads this property, so
     * packages is always created before settings.
     */
    private val packagesViewModel: PackagesViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val container = (application as VelvitixApplication).appContainer
        ViewModelProvider(
            this,
            PackagesViewModel.factory(
                clientRepository = container.persistence.clientRepository,
                packageMutations = container.persistence.clientPackageMutations,
                overviewReadSource = container.persistence.accountingPackagesOverviewSource,
                clock = container.clock,
                zoneIdProvider = container.zoneIdProvider,
                computationDispatcher = container.dispatchers.computation,
                readPresenter = velvitixRootViewModel,
                retryCoordinator = velvitixRootViewModel,
            ),
        )[PackagesViewModel::class.java]
    }

    /**
     * Depends on packagesViewModel and the root view model, so first access here may create both.
     * appointmentChanges is the container's change signal flow, passed in directly rather than
     * through a view model.
     */
    private val settingsViewModel: SettingsViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val container = (application as VelvitixApplication).appContainer
        ViewModelProvider(
            this,
            SettingsViewModel.factory(
                deviceSettingsPresenter = velvitixRootViewModel,
                packagesPresenter = packagesViewModel,
                expenseHistoryPresenter = velvitixRootViewModel,
                repository = container.deviceSettingsRepository,
                regularAppointmentTailCountSource = container.persistence.regularAppointmentTailCountSource,
                clock = container.clock,
                appointmentChanges = container.appointmentChangeSignal.changes,
            ),
        )[SettingsViewModel::class.java]
    }

    /**
     * Passing applicationContext rather than the activity means the permission helper given to
     * this view model references no activity, which the view model can outlive.
     */
    private val notificationSettingsViewModel: NotificationSettingsViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val container = (application as VelvitixApplication).appContainer
        ViewModelProvider(
            this,
            NotificationSettingsViewModel.factory(
                repository = container.deviceSettingsRepository,
                permission = AndroidReminderPermission(applicationContext),
            ),
        )[NotificationSettingsViewModel::class.java]
    }

    /**
     * One instance backs five presenter roles in VelvitixApp: editor, planner, series extension,
     * reschedule and detail. Detail reads go through the root view model, while the raw detail
     * queries are also handed over directly.
     */
    private val appointmentsViewModel: AppointmentsViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val container = (application as VelvitixApplication).appContainer
        ViewModelProvider(
            this,
            AppointmentsViewModel.factory(
                appointmentEditorQueries = container.persistence.appointmentEditorQueries,
                appointmentPlannerAvailabilitySource = container.persistence.appointmentPlannerAvailabilityQueries,
                appointmentMutations = container.persistence.appointmentMutations,
                appointmentCompletionMutations = container.persistence.appointmentCompletionMutations,
                appointmentLifecycleMutations = container.persistence.appointmentLifecycleMutations,
                appointmentDetailReadPresenter = velvitixRootViewModel,
                appointmentDetailReadSource = container.persistence.appointmentDetailQueries,
                appointmentDetailRetryCoordinator = velvitixRootViewModel,
                uuidGenerator = container.uuidGenerator,
                clock = container.clock,
                zoneIdProvider = container.zoneIdProvider,
                computationDispatcher = container.dispatchers.computation,
            ),
        )[AppointmentsViewModel::class.java]
    }

    /**
     * Shares calendar reads with the root view model. todayViewModel reads this property as its
     * scheduling snapshot presenter, so scheduling is created before today.
     */
    private val schedulingViewModel: SchedulingViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val container = (application as VelvitixApplication).appContainer
        ViewModelProvider(
            this,
            SchedulingViewModel.factory(
                schedulingQueries = container.persistence.schedulingQueries,
                workScheduleMutations = container.persistence.workScheduleMutations,
                scheduleDayOverrideMutations = container.persistence.scheduleDayOverrideMutations,
                calendarBlockMutations = container.persistence.calendarBlockMutations,
                warningDetailsSource = container.persistence.schedulingWarningDetailsSource,
                uuidGenerator = container.uuidGenerator,
                clock = container.clock,
                zoneIdProvider = container.zoneIdProvider,
                computationDispatcher = container.dispatchers.computation,
                calendarSharedReadPresenter = velvitixRootViewModel,
                locale = resources.configuration.locales[0],
                is24Hour = DateFormat.is24HourFormat(this),
            ),
        )[SchedulingViewModel::class.java]
    }

    /**
     * Creating this first creates schedulingViewModel and, through it, the root view model. Like
     * the other date-formatting view models, its locale and is24Hour are fixed at creation.
     */
    private val todayViewModel: TodayViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val container = (application as VelvitixApplication).appContainer
        ViewModelProvider(
            this,
            TodayViewModel.factory(
                queries = container.persistence.todayQueries,
                schedulingSnapshotPresenter = schedulingViewModel,
                clock = container.clock,
                zoneIdProvider = container.zoneIdProvider,
                sharedReadPresenter = velvitixRootViewModel,
                locale = resources.configuration.locales[0],
                is24Hour = DateFormat.is24HourFormat(this),
            ),
        )[TodayViewModel::class.java]
    }

    /**
     * Holds both export and import operations. lockedExportViewModel shares the same export
     * operations but is handed only to the locked-state gates.
     */
    private val backupViewModel: BackupViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val container = (application as VelvitixApplication).appContainer
        ViewModelProvider(
            this,
            BackupViewModel.factory(
                exportOperations = container.backupExportOperations,
                importOperations = container.backupImportOperations,
                clock = container.clock,
            ),
        )[BackupViewModel::class.java]
    }

    /**
     * Passed to both AccountDeletionRecoveryGate and AccountGate as exportPresenter, so one
     * instance serves exports from either locked screen.
     */
    private val lockedExportViewModel: LockedStateBackupExportViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val container = (application as VelvitixApplication).appContainer
        ViewModelProvider(
            this,
            LockedStateBackupExportViewModel.factory(
                exportOperations = container.backupExportOperations,
                clock = container.clock,
            ),
        )[LockedStateBackupExportViewModel::class.java]
    }

    /**
     * This is a getter, not a lazy value, so the container is read again on each access. When
     * accountAuth is null, requireNotNull throws IllegalArgumentException with this message, and
     * that surfaces on the first read of any account view model below.
     */
    private val accountAuth: AccountAuthComponents
        get() = requireNotNull((application as VelvitixApplication).appContainer.accountAuth) {
            "Production container must own the account auth stack"
        }

    /**
     * Its gateState feeds the product-active check in onCreate, so it is created there, before
     * setContent.
     */
    private val accountGateViewModel: AccountGateViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this, AccountGateViewModel.factory(accountAuth.sessionManager))[AccountGateViewModel::class.java]
    }

    /**
     * Device metadata pairs the hardware model string from Build.MODEL with the installed version
     * name, both captured when this view model is first created.
     */
    private val accountAccessViewModel: AccountAccessViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val container = (application as VelvitixApplication).appContainer
        ViewModelProvider(
            this,
            AccountAccessViewModel.factory(
                sessionManager = accountAuth.sessionManager,
                deviceMetadata = AuthDeviceMetadata(
                    name = Build.MODEL,
                    appVersion = container.installedAppVersion.versionName,
                ),
            ),
        )[AccountAccessViewModel::class.java]
    }

    /**
     * Needs only the session manager and is first read when VelvitixApp is composed.
     */
    private val accountPasswordChangeViewModel: AccountPasswordChangeViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(
            this,
            AccountPasswordChangeViewModel.factory(accountAuth.sessionManager),
        )[AccountPasswordChangeViewModel::class.java]
    }

    /**
     * First read in onCreate through the product-active check, so it exists before the deletion
     * view model, which captures this exact instance.
     */
    private val accountDeletionRecoveryViewModel: AccountDeletionRecoveryViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(
            this,
            AccountDeletionRecoveryViewModel.factory(accountAuth.deletionExecutor),
        )[AccountDeletionRecoveryViewModel::class.java]
    }

    // Without an account-sync stack the unavailable no-op presenter is used.
    private val syncSurfaceViewModel: SyncSurfacePresenter by lazy(LazyThreadSafetyMode.NONE) {
        // Reading accountSync into a local keeps the null check and the later use on the same
        // value.
        val accountSync = (application as VelvitixApplication).appContainer.accountSync
        if (accountSync == null) {
            // The unavailable object is returned as the presenter type directly, so no ViewModel
            // is registered and VelvitixApp receives the same interface either way.
            UnavailableSyncSurfacePresenter
        } else {
            ViewModelProvider(this, SyncSurfaceViewModel.factory(accountSync.coordinator))[
                SyncSurfaceViewModel::class.java,
            ]
        }
    }

    // The manual export/import presenter is built only alongside the account-sync stack.
    private val syncDataSourceViewModel: SyncDataSourcePresenter by lazy(LazyThreadSafetyMode.NONE) {
        // The container is kept because the gateway needs its backupExportOperations and clock in
        // addition to the sync stack.
        val container = (application as VelvitixApplication).appContainer
        val accountSync = container.accountSync
        if (accountSync == null) {
            UnavailableSyncDataSourcePresenter
        } else {
            // The gateway bundles the session manager, executors, stager and backup preparer from
            // the sync stack with the container's export operations and a document writer bound to
            // the application ContentResolver. When the data source reports a topology change, the
            // coordinator's runManually is called.
            ViewModelProvider(
                this,
                SyncDataSourceViewModel.factory(
                    gateway = AccountSyncDataSourceGateway(
                        sessionManager = accountSync.sessionManager,
                        foregroundExecutor = accountSync.foregroundExecutor,
                        authorityExecutor = accountSync.authorityExecutor,
                        stager = accountSync.stager,
                        backupPreparer = accountSync.backupPreparer,
                        backupExportOperations = container.backupExportOperations,
                        writeDocument = SyncBackupWriter(applicationContext.contentResolver)::write,
                        clock = container.clock,
                    ),
                    onSyncTopologyChanged = { accountSync.coordinator.runManually() },
                ),
            )[SyncDataSourceViewModel::class.java]
        }
    }

    // The conflict-review presenter is built only alongside the account-sync stack.
    private val syncConflictsViewModel: SyncConflictsPresenter by lazy(LazyThreadSafetyMode.NONE) {
        val accountSync = (application as VelvitixApplication).appContainer.accountSync
        // Uses the same fallback as the other sync presenters: without accountSync the unavailable
        // object is returned and no ViewModel is created.
        if (accountSync == null) {
            UnavailableSyncConflictsPresenter
        } else {
            // The onInboxLoaded callback is a ConflictBadgeForwarder around the same coordinator
            // that backs the sync surface view model.
            ViewModelProvider(
                this,
                SyncConflictsViewModel.factory(
                    sessionManager = accountSync.sessionManager,
                    conflictExecutor = accountSync.conflictExecutor,
                    onInboxLoaded = ConflictBadgeForwarder(accountSync.coordinator),
                ),
            )[SyncConflictsViewModel::class.java]
        }
    }

    /**
     * Holds only a stateless helper, so it can be called without an activity instance.
     */
    companion object {
        // Writes a finished sync backup document to the given content URI. Returns false when no
        // output stream is available or the write fails.
        internal suspend fun writeSyncBackupDocument(
            contentResolver: ContentResolver,
            targetUri: String,
            content: String,
        ): Boolean = withContext(Dispatchers.IO) {
            // Any exception from parsing the URI, opening the stream or writing is turned into
            // false, so callers always get a Boolean instead of a thrown error.
            try {
                // Mode "wt" opens for writing and truncates, so an existing document is fully
                // replaced rather than partly overwritten. A null stream from the resolver returns
                // false before anything is written.
                val stream = contentResolver.openOutputStream(Uri.parse(targetUri), "wt") ?: return@withContext false
                // use closes the stream even when write throws, and the catch then maps that
                // failure to false.
                stream.use { out ->
                    out.write(content.toByteArray(Charsets.UTF_8))
                    // The flush happens inside the try, so a failure to push buffered bytes to the
                    // provider also yields false.
                    out.flush()
                }
                // Reached only after write and flush completed without throwing.
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * When the deletion state changes, the recovery view model is told to revalidate,
     * so the recovery gate can react without waiting for its own refresh.
     */
    private val accountDeletionViewModel: AccountDeletionViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val container = (application as VelvitixApplication).appContainer
        // Reading the recovery view model here creates it first and binds that exact instance into
        // the callback, so the lambda never goes back to the lazy delegate.
        val recoveryViewModel = accountDeletionRecoveryViewModel
        ViewModelProvider(
            this,
            AccountDeletionViewModel.factory(
                executor = accountAuth.deletionExecutor,
                backupExportOperations = container.backupExportOperations,
                clock = container.clock,
                onDeletionStateChanged = { recoveryViewModel.revalidate() },
            ),
        )[AccountDeletionViewModel::class.java]
    }

    override fun attachBaseContext(newBase: Context) {
        // Because the wrapping happens before super, the resources and configuration that the
        // factories later read (locales[0]) come through the context returned by
        // AppLocaleContext.pin.
        super.attachBaseContext(AppLocaleContext.pin(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as VelvitixApplication).appContainer
        // A token in the launching intent marks a backup-root reset that has just run; it counts
        // as a restore only if the container acknowledges it.
        val backupRestoredToken = intent.backupRootResetToken()
        // Clearing happens only when a token was read, and the read value is kept in
        // backupRestoredToken for the acknowledgement below.
        backupRestoredToken?.let { intent.clearBackupRootResetToken() }
        // For example, a present and acknowledged token gives true, which skips the pending check
        // and passes true to RootResetToastAction. A present but unacknowledged token gives false,
        // the same result as having no token.
        val backupWasRestored = backupRestoredToken != null &&
            container.acknowledgeBackupRootReset(backupRestoredToken)
        if (!backupWasRestored) {
            // Without an acknowledged restore, a pending token from the container makes this
            // activity start the reset intent, finish, and return before any UI, view model or
            // observer is set up. On this path requireNotNull throws if
            // createBackupRootResetIntent returns null, unlike onBackupRootReset below, which
            // skips a null intent.
            container.pendingBackupRootResetToken()?.let { token ->
                startActivity(requireNotNull(createBackupRootResetIntent(token)))
                finish()
                return
            }
        }
        // Edge-to-edge is enabled before the content is set, so the Compose tree is laid out
        // behind the system bars.
        enableEdgeToEdge()
        // isNavigationBarContrastEnforced exists from API 29 (Q), so older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Do not request a translucent scrim over the gesture-navigation area.
            window.isNavigationBarContrastEnforced = false
        }
        // Both launchers only wrap startActivity on this activity, so their intents are started
        // from the activity context.
        val clientCommunicationLauncher = AndroidClientCommunicationLauncher { intent ->
            startActivity(intent)
        }
        val aboutLinkLauncher = AndroidAboutExternalLinkLauncher { intent ->
            startActivity(intent)
        }
        // Built once per onCreate from the installed version name and build number, then passed
        // into VelvitixApp.
        val aboutAppInfo = AboutAppInfo.fromInstalledMetadata(
            versionName = container.installedAppVersion.versionName,
            buildNumber = container.installedAppVersion.buildNumber,
        )
        // Receives the activity itself, unlike the reminder permission helper, which receives
        // applicationContext.
        val backupShareLauncher = AndroidBackupShareLauncher(this)
        // Opens this package's system notification settings.
        val systemNotificationSettingsLauncher =
            AndroidSystemNotificationSettingsLauncher(packageName = packageName) { launchIntent ->
                startActivity(launchIntent)
            }

        // Reminder triggers are observed only while the product is active: account-deletion
        // recovery is Ready and the account gate is Authenticated. distinctUntilChanged passes only
        // real transitions, so repeated emissions of the same combined value do not toggle the
        // observer. Reading the two view models here creates them before setContent.
        val productActiveCheck = ProductActiveCheck()
        // The combined flow emits whenever either source emits, and ProductActiveCheck maps each
        // pair to a flag before distinctUntilChanged filters it. For example, with recovery Ready,
        // a gate moving to Authenticated flips the flag to true once. A repeated Authenticated
        // emission yields true again and is dropped.
        observeUnclosedAppointmentReminderTriggers(
            appContainer = container,
            isProductActive = combine(
                accountDeletionRecoveryViewModel.recoveryState,
                accountGateViewModel.gateState,
            ) { recovery, gate ->
                productActiveCheck.check(recovery, gate)
            }.distinctUntilChanged(),
        )
        // Runs once per onCreate, before setContent, and only when the container has self-update
        // components.
        container.selfUpdate?.let { selfUpdateComponents ->
            selfUpdateComponents.coordinator.checkOnLaunch()
        }

        // Any lazy view model property read inside this block that was not created earlier is
        // created during the first composition.
        setContent {
            // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED,
            // so settings changes drive recomposition while the activity is visible.
            val settings by velvitixRootViewModel.deviceSettingsState.collectAsStateWithLifecycle()
            // isSystemInDarkTheme reads the current configuration, so a change to the system dark
            // setting recomposes this line and re-resolves the theme.
            val isDarkTheme = settings.themeModeOrSystem().resolveDarkTheme(isSystemInDarkTheme())
            // The lambda is rebuilt only when isDarkTheme changes, which gives SideEffect the same
            // value between theme flips.
            val applySystemBarAppearance = remember(isDarkTheme) {
                {
                    // The insets controller is fetched inside the lambda, so each call works on
                    // the activity's current window and decor view.
                    val insetsController = WindowCompat.getInsetsController(
                        window,
                        window.decorView,
                    )
                    // A light appearance means dark bar icons. A light theme (isDarkTheme false)
                    // sets true so the icons stay readable, and a dark theme sets false.
                    insetsController.isAppearanceLightStatusBars = !isDarkTheme
                    insetsController.isAppearanceLightNavigationBars = !isDarkTheme
                }
            }
            // SideEffect runs after every successful composition of this scope and reapplies the
            // current bar appearance; with an unchanged theme, the same values are set again.
            SideEffect(applySystemBarAppearance)
            VelvitixTheme(isDarkTheme) {
                // One presenter from the toast view model is shared by the launch toast action and
                // the toast host.
                val toastPresenter = toastViewModel.presenter
                // The message is resolved during composition because stringResource is composable
                // and cannot be called inside the LaunchedEffect coroutine.
                val backupRestoredMessage = stringResource(R.string.backup_restored_message)
                // Keyed on Unit, the effect runs once when this part enters the composition and is
                // not restarted by later recompositions.
                LaunchedEffect(Unit) {
                    // The action is built from the restore flag, the presenter and the message,
                    // then invoked at once.
                    RootResetToastAction(backupWasRestored, toastPresenter, backupRestoredMessage)()
                }
                // Shows the install confirmation only when self-update is configured.
                container.selfUpdate?.let { selfUpdate ->
                    SelfUpdateInstallConfirmationEffect(selfUpdate.coordinator)
                }
                // The toast host wraps both gates and the app, so toasts from account flows and
                // from the main app use one presenter. The deletion recovery gate is the outermost
                // gate, the account gate is inside it, and VelvitixApp is their innermost content.
                VelvitixToastHost(
                    presenter = toastPresenter,
                ) {
                    // Composed outside both gates, so the relay stays in the tree whichever gate
                    // content is shown.
                    AccountToastRelay(accountAccessViewModel)
                    // The recovery presenter here is the same instance read by the product-active
                    // check and captured by the deletion callback.
                    AccountDeletionRecoveryGate(
                        presenter = accountDeletionRecoveryViewModel,
                        exportPresenter = lockedExportViewModel,
                    ) {
                    // aboutLinkLauncher and lockedExportViewModel are shared with other places:
                    // the link launcher also goes to VelvitixApp, and the export presenter also
                    // goes to the recovery gate.
                    AccountGate(
                        gatePresenter = accountGateViewModel,
                        accessPresenter = accountAccessViewModel,
                        externalLinkLauncher = aboutLinkLauncher,
                        exportPresenter = lockedExportViewModel,
                    ) {
                    // Reading each lazy property here creates any view model not yet made, in
                    // argument order, and several arguments are the same instance under different
                    // presenter roles. onBackupRootReset starts the reset intent only when
                    // createBackupRootResetIntent returns non-null.
                    VelvitixApp(
                        clientsPresenter = clientsViewModel,
                        clientContactImportPresenter = clientContactImportViewModel,
                        deviceSettingsPresenter = velvitixRootViewModel,
                        onboardingPresenter = onboardingViewModel,
                        aboutAppInfo = aboutAppInfo,
                        aboutExternalLinkLauncher = aboutLinkLauncher,
                        todayPresenter = todayViewModel,
                        servicesPresenter = servicesViewModel,
                        appointmentEditorPresenter = appointmentsViewModel,
                        appointmentPlannerPresenter = appointmentsViewModel,
                        appointmentSeriesExtensionPresenter = appointmentsViewModel,
                        appointmentReschedulePresenter = appointmentsViewModel,
                        appointmentDetailPresenter = appointmentsViewModel,
                        accountingDashboardPresenter = accountingViewModel,
                        accountingOperationsPresenter = accountingViewModel,
                        accountingFeatureVisibilityPresenter = velvitixRootViewModel,
                        expensePresenter = expensesViewModel,
                        clientAccountingPresenter = accountingViewModel,
                        clientPackagesPresenter = packagesViewModel,
                        schedulingPresenter = schedulingViewModel,
                        settingsPresenter = settingsViewModel,
                        accountPresenter = accountAccessViewModel,
                        accountDeletionPresenter = accountDeletionViewModel,
                        accountPasswordChangePresenter = accountPasswordChangeViewModel,
                        accountDeletionRecoveryPresenter = accountDeletionRecoveryViewModel,
                        syncSurfacePresenter = syncSurfaceViewModel,
                        syncDataSourcePresenter = syncDataSourceViewModel,
                        syncConflictsPresenter = syncConflictsViewModel,
                        notificationSettingsPresenter = notificationSettingsViewModel,
                        clientCommunicationLauncher = clientCommunicationLauncher,
                        backupExportPresenter = backupViewModel,
                        backupShareLauncher = backupShareLauncher,
                        zoneIdProvider = container.zoneIdProvider,
                        onOpenSystemNotificationSettings = remember(systemNotificationSettingsLauncher) {
                            // The opener is remembered per launcher instance, so the same
                            // function value is passed on each recomposition while the launcher
                            // stays the same.
                            NotificationSettingsOpener(systemNotificationSettingsLauncher)
                        },
                        onBackupRootReset = { token ->
                            this@MainActivity.createBackupRootResetIntent(token)?.let { resetIntent ->
                                startActivity(resetIntent)
                            }
                        },
                        // The today banner and the settings version row exist only when
                        // self-update is configured.
                        todayUpdateBanner = container.selfUpdate?.let { selfUpdate ->
                            @Composable {
                                // Reached only when selfUpdate is non-null; without it,
                                // todayUpdateBanner is null.
                                SelfUpdateTodayBanner(
                                    presenter = selfUpdate.coordinator,
                                )
                            }
                        },
                        settingsVersionRow = container.selfUpdate?.let { selfUpdate ->
                            @Composable {
                                // settingsVersionRow is likewise null without self-update, and
                                // both self-update composables read the same coordinator that
                                // checkOnLaunch used.
                                SelfUpdateVersionRow(
                                    presenter = selfUpdate.coordinator,
                                )
                            }
                        },
                    )
                    }
                    }
                }
            }
        }
    }
}
