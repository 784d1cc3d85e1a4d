/*
 * Wires the app's shared objects: database, repositories and queries, backup, contact import,
 * reminders, account auth and deletion, sync and self-update. production builds the
 * platform-backed pieces and then calls fromDatabase, which builds the repositories and the
 * transaction runner. fromDatabase can also be called alone, where its defaults leave the optional
 * features inert or absent. One store write gate and one appointment change signal go to every
 * part that writes or observes the store, and that gate also backs the container's root-reset
 * methods. The installed version is read from the package manager, with branches for older API
 * levels.
 */
package app.velvitix.app.environment

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import app.velvitix.feature.reminders.UnclosedAppointmentReminderAlarmScheduler
import java.time.Instant
import androidx.room.Room
import app.velvitix.core.auth.deletion.AccountDeletionAuthCleaning
import app.velvitix.core.auth.deletion.AccountDeletionExecutor
import app.velvitix.core.auth.deletion.FileAccountDeletionLifecycleStore
import app.velvitix.core.auth.deletion.OkHttpAccountDeletionTransport
import app.velvitix.core.auth.deletion.RoomAccountDeletionLocalStore
import app.velvitix.core.auth.deletion.SessionManagerDeletionCredentialProvider
import app.velvitix.core.auth.session.AuthSessionManager
import app.velvitix.core.auth.session.FileAuthCredentialVault
import app.velvitix.core.auth.session.FileAuthInstallationSentinel
import app.velvitix.core.auth.session.KeystoreAuthSessionCipher
import app.velvitix.core.auth.transport.OkHttpAuthTransport
import app.velvitix.core.backup.export.BackupExportMetadataFactory
import app.velvitix.core.backup.export.BackupExportPreparationService
import app.velvitix.core.backup.export.BackupPreparedFileStore
import app.velvitix.core.backup.export.RoomBackupExportSnapshotSource
import app.velvitix.core.backup.importing.BackupImportPreflightService
import app.velvitix.core.backup.mapping.BackupImportMapper
import app.velvitix.core.backup.restore.RoomBackupRestoreRepository
import app.velvitix.core.common.coroutines.AppDispatchers
import app.velvitix.core.common.id.UuidGenerator
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.repository.RoomAppointmentRepository
import app.velvitix.core.data.repository.RoomAppointmentServiceLineRepository
import app.velvitix.core.data.repository.RoomCalendarBlockRepository
import app.velvitix.core.data.repository.RoomCalendarRepository
import app.velvitix.core.data.repository.RoomClientLedgerRepository
import app.velvitix.core.data.repository.RoomClientPackageRepository
import app.velvitix.core.data.repository.RoomClientRepository
import app.velvitix.core.data.repository.RoomExpenseRepository
import app.velvitix.core.data.repository.RoomPackageUsageRepository
import app.velvitix.core.data.repository.RoomScheduleDayOverrideIntervalRepository
import app.velvitix.core.data.repository.RoomScheduleDayOverrideRepository
import app.velvitix.core.data.repository.RoomServiceRepository
import app.velvitix.core.data.repository.RoomTodayRepository
import app.velvitix.core.data.repository.RoomWorkScheduleIntervalRepository
import app.velvitix.core.data.repository.RoomWorkScheduleRepository
import app.velvitix.core.data.repository.RoomWorkScheduleSnapshotRepository
import app.velvitix.core.data.repository.RoomWorkScheduleVersionRepository
import app.velvitix.core.data.transaction.AppointmentChangeSignal
import app.velvitix.core.data.transaction.VelvitixRootResetToken
import app.velvitix.core.data.transaction.VelvitixStoreWriteGate
import app.velvitix.core.data.transaction.VelvitixTransactionRunner
import app.velvitix.core.data.transaction.PersistenceClock
import app.velvitix.core.data.transaction.RoomVelvitixTransactionRunner
import app.velvitix.core.data.transaction.SyncChangeSignallingTransactionRunner
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.database.VelvitixMigrations
import app.velvitix.core.preferences.DataStoreDeviceSettingsRepository
import app.velvitix.core.preferences.DeviceSettingsRepository
import app.velvitix.core.preferences.velvitixSettingsDataStore
import app.velvitix.feature.accounting.data.AccountingOperationsContextQueries
import app.velvitix.feature.accounting.data.AccountingRecentOperationContextQueries
import app.velvitix.feature.accounting.data.RoomAccountingCompletedAppointmentCountSource
import app.velvitix.feature.appointments.data.AppointmentDetailQueries
import app.velvitix.feature.backup.data.BackupExportOperations
import app.velvitix.feature.backup.data.BackupImportOperations
import app.velvitix.feature.backup.data.DefaultBackupExportOperations
import app.velvitix.feature.backup.data.DefaultBackupImportOperations
import app.velvitix.feature.backup.data.UnavailableBackupExportOperations
import app.velvitix.feature.backup.data.UnavailableBackupImportOperations
import app.velvitix.feature.backup.platform.AndroidBackupShareUriFactory
import app.velvitix.feature.backup.platform.BackupDocumentWriter
import app.velvitix.feature.backup.platform.BackupImportDocumentReader
import app.velvitix.feature.backup.platform.backupShareCacheDirectory
import app.velvitix.feature.clients.platform.AndroidClientContactImportSource
import app.velvitix.feature.clients.platform.ClientContactImportSource
import app.velvitix.feature.clients.platform.unavailableClientContactImportSource
import app.velvitix.feature.packages.data.AccountingPackagesOverviewQueries
import app.velvitix.feature.reminders.UnclosedAppointmentReminderCoordinator
import app.velvitix.feature.reminders.UnclosedAppointmentReminderNotifier
import app.velvitix.feature.reminders.UnclosedAppointmentReminderPermission
import app.velvitix.feature.reminders.data.RoomUnclosedAppointmentSource
import app.velvitix.feature.reminders.data.UnclosedAppointmentSource
import app.velvitix.feature.reminders.platform.AlarmManagerReminderAlarmScheduler
import app.velvitix.feature.reminders.platform.AndroidReminderNotifier
import app.velvitix.feature.reminders.platform.AndroidReminderPermission
import app.velvitix.feature.selfupdate.SelfUpdateComponents
import app.velvitix.feature.settings.data.RoomRegularAppointmentTailCountSource
import java.io.File
import java.time.Clock
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

// Scheduler that ignores all requests.
private val InertReminderAlarmScheduler =
    object : UnclosedAppointmentReminderAlarmScheduler {
        // Used as fromDatabase's default scheduler, so a container built without a real scheduler
        // never sets reminder alarms.
        override fun schedule(deliveryAt: Instant) {
        }

        override fun cancel() {
        }
    }

/**
 * Reads the installed package's version name and version code. API 33 and later use the
 * PackageInfoFlags overload and older levels use the deprecated int-flags one; flags of zero
 * request no extra data. If the package is not found or access is denied, both fields come back
 * null instead of an exception being thrown.
 */
internal fun Context.installedAppVersion(): InstalledAppVersion =
    try {
        val packageInfo: PackageInfo =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }

        // versionName can itself be null in PackageInfo. The build number is the version code as
        // decimal text, so 42 becomes "42".
        InstalledAppVersion(
            versionName = packageInfo.versionName,
            buildNumber = packageInfo.compatibleVersionCode().toString(),
        )
    } catch (error: PackageManager.NameNotFoundException) {
        InstalledAppVersion(versionName = null, buildNumber = null)
    } catch (error: SecurityException) {
        InstalledAppVersion(versionName = null, buildNumber = null)
    }

/**
 * On API 28 and later this uses longVersionCode, which puts versionCodeMajor in the upper 32 bits
 * and versionCode in the lower ones. Earlier levels only have the int versionCode, which is
 * widened to Long.
 */
private fun PackageInfo.compatibleVersionCode(): Long {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        longVersionCode
    } else {
        @Suppress("DEPRECATION")
        versionCode.toLong()
    }
}

/**
 * Long-lived holder of the app's services. The account, sync and self-update components are
 * nullable, and the backup, contact and version fields have inert defaults, so callers must handle
 * their absence. backupStoreWriteGate is private and is reached only through the two root-reset
 * methods.
 */
internal class AppContainer(
    val clock: Clock,
    val uuidGenerator: UuidGenerator,
    val zoneIdProvider: ZoneIdProvider,
    val dispatchers: AppDispatchers,
    val persistence: AppPersistence,
    val deviceSettingsRepository: DeviceSettingsRepository,
    val unclosedAppointmentReminderCoordinator: UnclosedAppointmentReminderCoordinator,
    val installedAppVersion: InstalledAppVersion = InstalledAppVersion(),
    val backupExportOperations: BackupExportOperations = UnavailableBackupExportOperations,
    val backupImportOperations: BackupImportOperations = UnavailableBackupImportOperations,
    val clientContactImportSource: ClientContactImportSource = unavailableClientContactImportSource,
    private val backupStoreWriteGate: VelvitixStoreWriteGate? = null,
    val accountAuth: AccountAuthComponents? = null,
    val accountSync: AccountSyncComponents? = null,
    val selfUpdate: SelfUpdateComponents? = null,
) {
    /**
     * Read through persistence so the container exposes the single signal instance that was given
     * to AppPersistence.
     */
    val appointmentChangeSignal: AppointmentChangeSignal
        get() = persistence.appointmentChangeSignal

    /**
     * Acknowledges a pending backup root reset. Returns false when the token cannot be decoded
     * or no store write gate is present.
     */
    fun acknowledgeBackupRootReset(encodedToken: String): Boolean {
        val token = VelvitixRootResetToken.decode(encodedToken) ?: return false
        val gate = backupStoreWriteGate ?: return false
        // The gate alone decides whether the decoded token is accepted, and its result is returned
        // unchanged.
        return gate.acknowledgeRootReset(token)
    }

    /**
     * Returns the gate's pending token in the encoded text form that acknowledgeBackupRootReset
     * decodes. It returns null when there is no gate or no pending token.
     */
    fun pendingBackupRootResetToken(): String? = backupStoreWriteGate?.pendingRootResetToken()?.encode()

    companion object {
        /** System property naming the server's base URL; without it the product's server is used. */
        const val SERVER_BASE_URL_PROPERTY = "velvitix.serverBaseUrl"

        // Builds the real platform-backed collaborators and passes them to fromDatabase. The
        // repository and transaction runner wiring therefore lives in one place, shared by this
        // path and by direct calls.
        fun production(
            context: Context,
            applicationScope: CoroutineScope,
        ): AppContainer {
            // Only the application context is kept, so the long-lived objects built here do not
            // hold onto the caller's context.
            val applicationContext = context.applicationContext
            // The clock is UTC. Local zones come from zoneIdProvider, which reads the device
            // default zone each time it is asked.
            val clock = Clock.systemUTC()
            val uuidGenerator = UuidGenerator { UUID.randomUUID() }
            val zoneIdProvider = ZoneIdProvider { ZoneId.systemDefault() }
            val dispatchers = AppDispatchers(
                computation = Dispatchers.Default,
                io = Dispatchers.IO,
            )
            // The migrations receive the zone in effect when the container is built, so any
            // upgrade run during this open uses that zone.
            val database = Room.databaseBuilder(
                applicationContext,
                VelvitixDatabase::class.java,
                "velvitix.db",
            ).addMigrations(
                *VelvitixMigrations.all(zoneIdProvider.currentZoneId()),
            ).build()
            val installedAppVersion = applicationContext.installedAppVersion()
            // A single write gate is shared by backup restore, account deletion and sync. Through
            // fromDatabase it also reaches the transaction runner and the root-reset methods.
            val storeWriteGate = VelvitixStoreWriteGate()
            // A single change signal is shared by backup restore, sync publication and
            // persistence.
            val appointmentChangeSignal = AppointmentChangeSignal()

            // Restore gets its own PersistenceClock wrapper around the same system clock.
            val backupRestoreRepository = RoomBackupRestoreRepository(
                database = database,
                storeWriteGate = storeWriteGate,
                appointmentChangeSignal = appointmentChangeSignal,
                clock = PersistenceClock(clock),
            )
            val reminderPermission = AndroidReminderPermission(applicationContext)
            // The session store, the installation sentinel and the deletion lifecycle file all
            // live under this directory, each with a versioned file name.
            val authDirectory = File(applicationContext.filesDir, "auth")
            // This is the default-constructed cipher for the session store. The deletion store
            // below gets its own cipher, constructed with a separate key name.
            val sessionCipher = KeystoreAuthSessionCipher()
            val credentialVault = FileAuthCredentialVault(
                File(authDirectory, "session-store.v1"),
                sessionCipher,
                FileAuthInstallationSentinel(File(authDirectory, "installation-prepared.v1")),
                dispatchers.io,
            )
            // One OkHttp client is shared by auth, account deletion, sync and self-update.
            val httpClient = OkHttpAuthTransport.defaultClient()
            // One base URL for auth, deletion and sync. The system property points a run on this
            // machine at its stand-in server.
            val serverBaseUrlSetting: String? = System.getProperty(SERVER_BASE_URL_PROPERTY)
            // Auth, deletion and sync all get this resolved URL. Self-update instead gets the raw
            // setting, which is null when the property is unset.
            val serverBaseUrl = serverBaseUrlSetting ?: "https://api.service.example"
            val sessionManager = AuthSessionManager(
                OkHttpAuthTransport(serverBaseUrl, httpClient),
                credentialVault,
                applicationScope,
                clock,
            )
            // Deletion cleanup calls back into the session manager through
            // completeAccountDeletion. The local deletion store is built with the same database
            // and shared write gate as everything else.
            val accountDeletionExecutor = AccountDeletionExecutor(
                OkHttpAccountDeletionTransport(serverBaseUrl, httpClient),
                FileAccountDeletionLifecycleStore(
                    File(authDirectory, "account-deletion.v1"),
                    KeystoreAuthSessionCipher("app.velvitix.auth.deletion.v1"),
                    dispatchers.io,
                ),
                SessionManagerDeletionCredentialProvider(sessionManager),
                AccountDeletionAuthCleaning(sessionManager::completeAccountDeletion),
                RoomAccountDeletionLocalStore(database, storeWriteGate),
                clock,
            )
            // Sync is built before fromDatabase so that its coordinator can be hooked into the
            // transaction runner there.
            val accountSync = AccountSyncComponents.production(
                applicationContext,
                applicationScope,
                database,
                storeWriteGate,
                appointmentChangeSignal,
                sessionManager,
                httpClient,
                serverBaseUrl,
                clock,
                uuidGenerator,
                dispatchers,
            )
            // Receives serverBaseUrlSetting rather than serverBaseUrl, so it can tell whether the
            // property was set.
            val selfUpdate = SelfUpdateComponents.production(
                applicationContext,
                applicationScope,
                httpClient,
                clock,
                dispatchers,
                serverBaseUrlSetting,
            )
            // Device settings are stored in a DataStore reached through the application context.
            val deviceSettingsRepository = DataStoreDeviceSettingsRepository(
                applicationContext.velvitixSettingsDataStore,
            )
            // Export metadata carries the version name and build number read above. Either can be
            // null when the package lookup failed.
            val exportPreparationService = BackupExportPreparationService(
                RoomBackupExportSnapshotSource(database, computationDispatcher = dispatchers.computation),
                BackupPreparedFileStore(backupShareCacheDirectory(applicationContext)),
                BackupExportMetadataFactory.android(
                    installedAppVersion.versionName,
                    installedAppVersion.buildNumber,
                ),
                dispatchers.computation,
                dispatchers.io,
            )
            val backupExportOperations = DefaultBackupExportOperations(
                exportPreparationService,
                BackupDocumentWriter(applicationContext.contentResolver, dispatchers.io),
                AndroidBackupShareUriFactory(applicationContext),
                dispatchers.io,
            )
            // Import preflight is given the document reader on the IO dispatcher, the mapper, the
            // zone provider and the computation dispatcher.
            val importPreflightService = BackupImportPreflightService(
                BackupImportDocumentReader(applicationContext.contentResolver, dispatchers.io),
                BackupImportMapper(),
                zoneIdProvider,
                dispatchers.computation,
            )
            // Import passes preflighted data on to the restore repository, which was built with
            // the shared gate and signal.
            val backupImportOperations = DefaultBackupImportOperations(importPreflightService, backupRestoreRepository)
            val clientContactImportSource = AndroidClientContactImportSource(
                contentResolver = applicationContext.contentResolver,
                ioDispatcher = dispatchers.io,
            )
            val reminderAppointmentSource = RoomUnclosedAppointmentSource(
                appointmentDao = database.appointmentDao(),
                ioDispatcher = dispatchers.io,
            )
            val reminderAlarmScheduler = AlarmManagerReminderAlarmScheduler(applicationContext)
            // The notifier is given the same permission object that the reminder coordinator is
            // built with.
            val reminderNotifier = AndroidReminderNotifier(applicationContext, reminderPermission)
            // The auth components pair the session manager with the deletion executor built on it.
            val accountAuth = AccountAuthComponents(sessionManager, accountDeletionExecutor)
            // Every built piece is passed explicitly, so none of fromDatabase's inert defaults
            // apply on this path.
            return fromDatabase(
                database = database,
                clock = clock,
                uuidGenerator = uuidGenerator,
                zoneIdProvider = zoneIdProvider,
                dispatchers = dispatchers,
                deviceSettingsRepository = deviceSettingsRepository,
                installedAppVersion = installedAppVersion,
                backupExportOperations = backupExportOperations,
                backupImportOperations = backupImportOperations,
                clientContactImportSource = clientContactImportSource,
                storeWriteGate = storeWriteGate,
                appointmentChangeSignal = appointmentChangeSignal,
                reminderAppointmentSource = reminderAppointmentSource,
                reminderAlarmScheduler = reminderAlarmScheduler,
                reminderNotifier = reminderNotifier,
                reminderPermission = reminderPermission,
                accountAuth = accountAuth,
                accountSync = accountSync,
                selfUpdate = selfUpdate,
            )
        }

        // Builds the repositories, query helpers, reminder coordinator and transaction runner over
        // the given database. Each parameter after deviceSettingsRepository has a default. The
        // defaults are no alarms, a notifier that does nothing, permission always false,
        // unavailable backup and contacts, no account features, and a new gate and signal for each
        // call. The default appointment source can use the database argument because Kotlin lets a
        // default refer to an earlier parameter.
        internal fun fromDatabase(
            database: VelvitixDatabase,
            clock: Clock,
            uuidGenerator: UuidGenerator,
            zoneIdProvider: ZoneIdProvider,
            dispatchers: AppDispatchers,
            deviceSettingsRepository: DeviceSettingsRepository,
            installedAppVersion: InstalledAppVersion = InstalledAppVersion(),
            backupExportOperations: BackupExportOperations = UnavailableBackupExportOperations,
            backupImportOperations: BackupImportOperations = UnavailableBackupImportOperations,
            clientContactImportSource: ClientContactImportSource =
                unavailableClientContactImportSource,
            storeWriteGate: VelvitixStoreWriteGate = VelvitixStoreWriteGate(),
            appointmentChangeSignal: AppointmentChangeSignal = AppointmentChangeSignal(),
            reminderAppointmentSource: UnclosedAppointmentSource = RoomUnclosedAppointmentSource(
                appointmentDao = database.appointmentDao(),
                ioDispatcher = dispatchers.io,
            ),
            reminderAlarmScheduler: UnclosedAppointmentReminderAlarmScheduler = InertReminderAlarmScheduler,
            reminderNotifier: UnclosedAppointmentReminderNotifier =
                UnclosedAppointmentReminderNotifier {},
            reminderPermission: UnclosedAppointmentReminderPermission =
                UnclosedAppointmentReminderPermission { false },
            accountAuth: AccountAuthComponents? = null,
            accountSync: AccountSyncComponents? = null,
            selfUpdate: SelfUpdateComponents? = null,
        ): AppContainer {
            // The coordinator combines device settings, the appointment source, the scheduler, the
            // notifier and the permission with the shared clock and zone provider.
            val reminderCoordinator = UnclosedAppointmentReminderCoordinator(
                deviceSettingsRepository = deviceSettingsRepository,
                appointmentSource = reminderAppointmentSource,
                alarmScheduler = reminderAlarmScheduler,
                notifier = reminderNotifier,
                permission = reminderPermission,
                clock = clock,
                zoneIdProvider = zoneIdProvider,
            )
            // None of the repositories and query helpers below takes another one as input; each is
            // built only from DAOs, the database or dispatchers. Their construction order
            // therefore does not matter.
            val clientRepository = RoomClientRepository(database.clientDao())
            val appointmentRepository = RoomAppointmentRepository(database.appointmentDao())
            val todayRepository = RoomTodayRepository(
                database = database,
                appointmentDao = database.appointmentDao(),
                clientDao = database.clientDao(),
                clientPackageDao = database.clientPackageDao(),
                packageUsageDao = database.packageUsageDao(),
            )
            val clientLedgerRepository = RoomClientLedgerRepository(
                clientLedgerEntryDao = database.clientLedgerEntryDao(),
                computationDispatcher = dispatchers.computation,
            )
            val expenseRepository = RoomExpenseRepository(
                expenseDao = database.expenseDao(),
                computationDispatcher = dispatchers.computation,
            )
            val clientPackageRepository = RoomClientPackageRepository(database.clientPackageDao())
            val packageUsageRepository = RoomPackageUsageRepository(database.packageUsageDao())
            val serviceRepository = RoomServiceRepository(database.serviceDao())
            val appointmentServiceLineRepository =
                RoomAppointmentServiceLineRepository(database.appointmentServiceLineDao())
            val calendarBlockRepository = RoomCalendarBlockRepository(database.calendarBlockDao())
            val calendarRepository = RoomCalendarRepository(
                database = database,
                appointmentDao = database.appointmentDao(),
                clientDao = database.clientDao(),
                clientPackageDao = database.clientPackageDao(),
                packageUsageDao = database.packageUsageDao(),
                calendarBlockDao = database.calendarBlockDao(),
                workScheduleDao = database.workScheduleDao(),
            )
            val workScheduleRepository = RoomWorkScheduleRepository(database.workScheduleDao())
            val workScheduleSnapshotRepository =
                RoomWorkScheduleSnapshotRepository(database.workScheduleDao())
            val workScheduleVersionRepository =
                RoomWorkScheduleVersionRepository(database.workScheduleVersionDao())
            val workScheduleIntervalRepository =
                RoomWorkScheduleIntervalRepository(database.workScheduleIntervalDao())
            val scheduleDayOverrideRepository =
                RoomScheduleDayOverrideRepository(database.scheduleDayOverrideDao())
            val scheduleDayOverrideIntervalRepository =
                RoomScheduleDayOverrideIntervalRepository(database.scheduleDayOverrideIntervalDao())
            val accountingCompletedCountSource =
                RoomAccountingCompletedAppointmentCountSource(database.appointmentDao())
            val accountingRecentContextQueries = AccountingRecentOperationContextQueries(
                database = database,
                clientDao = database.clientDao(),
                appointmentDao = database.appointmentDao(),
                clientPackageDao = database.clientPackageDao(),
            )
            val accountingOperationsContextQueries = AccountingOperationsContextQueries(
                database = database,
                clientDao = database.clientDao(),
                appointmentDao = database.appointmentDao(),
                clientPackageDao = database.clientPackageDao(),
                computationDispatcher = dispatchers.computation,
            )
            val accountingPackagesOverviewQueries = AccountingPackagesOverviewQueries(
                database = database,
                clientPackageDao = database.clientPackageDao(),
                clientDao = database.clientDao(),
                packageUsageDao = database.packageUsageDao(),
                computationDispatcher = dispatchers.computation,
            )
            val regularAppointmentTailCountSource = RoomRegularAppointmentTailCountSource(
                appointmentDao = database.appointmentDao(),
                computationDispatcher = dispatchers.computation,
            )
            // The base runner is built with a PersistenceClock, the zone provider, the UUID
            // generator and the shared gate. The let returns that bare runner early when
            // accountSync is null. Repositories see only the VelvitixTransactionRunner type in
            // either case.
            val velvitixTransactionRunner: VelvitixTransactionRunner = RoomVelvitixTransactionRunner(
                database = database,
                persistenceClock = PersistenceClock(clock),
                zoneIdProvider = zoneIdProvider,
                generateId = { uuidGenerator.generate() },
                storeWriteGate = storeWriteGate,
            ).let { runner ->
                val coordinator = accountSync?.coordinator ?: return@let runner
                // With account sync present, persisted mutations notify the sync coordinator.
                SyncChangeSignallingTransactionRunner(runner, coordinator::mutationDidPersist)
            }
            // The detail queries use the same database's DAOs, including the service line and work
            // schedule DAOs.
            val appointmentDetailQueries = AppointmentDetailQueries(
                database = database,
                appointmentDao = database.appointmentDao(),
                clientDao = database.clientDao(),
                clientPackageDao = database.clientPackageDao(),
                packageUsageDao = database.packageUsageDao(),
                appointmentServiceLineDao = database.appointmentServiceLineDao(),
                workScheduleDao = database.workScheduleDao(),
            )
            // storeWriteGate goes both to the transaction runner and to backupStoreWriteGate.
            // Root-reset acknowledgements therefore act on the same gate the runner was built
            // with. appointmentChangeSignal is stored in AppPersistence and read back through the
            // container's property.
            return AppContainer(
                clock = clock,
                uuidGenerator = uuidGenerator,
                zoneIdProvider = zoneIdProvider,
                dispatchers = dispatchers,
                persistence = AppPersistence(
                    clientRepository = clientRepository,
                    appointmentRepository = appointmentRepository,
                    todayRepository = todayRepository,
                    clientLedgerRepository = clientLedgerRepository,
                    expenseRepository = expenseRepository,
                    clientPackageRepository = clientPackageRepository,
                    packageUsageRepository = packageUsageRepository,
                    serviceRepository = serviceRepository,
                    appointmentServiceLineRepository = appointmentServiceLineRepository,
                    calendarBlockRepository = calendarBlockRepository,
                    calendarRepository = calendarRepository,
                    workScheduleRepository = workScheduleRepository,
                    workScheduleVersionRepository = workScheduleVersionRepository,
                    workScheduleIntervalRepository = workScheduleIntervalRepository,
                    scheduleDayOverrideRepository = scheduleDayOverrideRepository,
                    scheduleDayOverrideIntervalRepository = scheduleDayOverrideIntervalRepository,
                    accountingCompletedAppointmentCountSource = accountingCompletedCountSource,
                    accountingRecentOperationContextSource = accountingRecentContextQueries,
                    accountingOperationsContextSource = accountingOperationsContextQueries,
                    accountingPackagesOverviewSource = accountingPackagesOverviewQueries,
                    transactionRunner = velvitixTransactionRunner,
                    uuidGenerator = uuidGenerator,
                    appointmentChangeSignal = appointmentChangeSignal,
                    workScheduleSnapshotRepository = workScheduleSnapshotRepository,
                    appointmentDetailQueries = appointmentDetailQueries,
                    regularAppointmentTailCountSource = regularAppointmentTailCountSource,
                ),
                deviceSettingsRepository = deviceSettingsRepository,
                unclosedAppointmentReminderCoordinator = reminderCoordinator,
                installedAppVersion = installedAppVersion,
                backupExportOperations = backupExportOperations,
                backupImportOperations = backupImportOperations,
                clientContactImportSource = clientContactImportSource,
                backupStoreWriteGate = storeWriteGate,
                accountAuth = accountAuth,
                accountSync = accountSync,
                selfUpdate = selfUpdate,
            )
        }
    }
}
