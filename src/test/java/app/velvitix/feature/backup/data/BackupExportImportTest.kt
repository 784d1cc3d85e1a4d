/*
 * Runs the backup feature end to end against an in-memory Room database under Robolectric. One
 * test seeds a client, an appointment and two ledger entries, exports them into a saved document
 * and changes the store. It then imports that document and checks that the store matches the
 * snapshot taken before the export. The other test gives the import screen's state holder a
 * foreign file, a truncated file and a file with a dangling reference, and checks the notice each
 * one settles on. Export and import operations are built fresh per call from the same database,
 * fixed clock and shared write gate, so the assertions inspect the objects the restore actually
 * used.
 */
package app.velvitix.feature.backup.data

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.velvitix.core.backup.export.BackupExportMetadataFactory
import app.velvitix.core.backup.export.BackupExportPreparationService
import app.velvitix.core.backup.export.BackupPreparedFileStore
import app.velvitix.core.backup.export.RoomBackupExportSnapshotSource
import app.velvitix.core.backup.importing.BackupImportPreflightService
import app.velvitix.core.backup.mapping.BackupImportMapper
import app.velvitix.core.backup.restore.RoomBackupRestoreRepository
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.data.transaction.PersistenceClock
import app.velvitix.core.data.transaction.VelvitixRootResetToken
import app.velvitix.core.data.transaction.VelvitixStoreWriteGate
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.feature.backup.platform.AndroidBackupShareUriFactory
import app.velvitix.feature.backup.platform.BackupDocumentWriter
import app.velvitix.feature.backup.platform.BackupImportDocumentReader
import app.velvitix.feature.backup.platform.backupShareCacheDirectory
import app.velvitix.feature.backup.ui.BackupImportNoticeKind
import app.velvitix.feature.backup.ui.BackupImportPhase
import app.velvitix.feature.backup.ui.BackupImportStateHolder
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupExportImportTest {
    /**
     * The Robolectric application context: its content resolver backs both the document writer and
     * the reader, and its cache directory holds the share files.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A fixed UTC clock pins the export instant, so the filename prefix checked below is
     * predictable. The restore repository gets the same time source through PersistenceClock.
     */
    private val clock = Clock.fixed(Instant.parse("2025-03-01T10:15:30.123Z"), ZoneOffset.UTC)
    /**
     * One gate instance goes to the restore repository and is later asked to acknowledge the token
     * the restore returns, so the token is checked by the gate the restore used.
     */
    private val storeWriteGate = VelvitixStoreWriteGate()
    private lateinit var database: VelvitixDatabase

    @Before
    fun setUp() {
        // A new in-memory database per test keeps the two tests from seeing each other's rows; it
        // is closed after each test.
        database = Room.inMemoryDatabaseBuilder(context, VelvitixDatabase::class.java).build()
    }

    @After
    fun tearDown() {
        database.close()
    }

    @Test
    fun exportSavedToADocumentIsRestoredByImport() = runBlocking {
        enterClientWithPaidAppointment()
        // The sorted snapshot taken before export is what the final assertion compares against, so
        // anything written after this point must be undone by the restore.
        val exported = snapshotOfClientsAppointmentsAndLedger()
        val exportOperations = exportOperations()

        // The cast fails the test with a ClassCastException unless preparation returns Success.
        // The asserted prefix is the fixed clock instant down to the minute.
        val prepared = (exportOperations.prepare(clock.instant()) as BackupPreparationResult.Success).prepared
        assertTrue(prepared.filename.startsWith("Velvitix-backup-2025-03-01-10-15"))
        // Preparing a share exposes the prepared file through the FileProvider authority, which is
        // why the content URI starts with it.
        val share = exportOperations.prepareShare(prepared) as BackupSharePreparationResult.Success
        assertTrue(share.contentUri.startsWith("content://$AUTHORITY/"))
        // An empty file in the share cache directory, addressed by its FileProvider URI, is the
        // destination document: saving writes the backup into it, and the import below reads it
        // back.
        val document = sharedFile("saved/${prepared.filename}")
        assertEquals(BackupDocumentSaveResult.Success, exportOperations.saveToDocument(prepared, document))

        // The store changes after the export; the restore must bring back exactly what was saved.
        database.clientDao().insert(newClient("Ирина").toEntity().value())
        // Fresh import operations, but over the same database and write gate as everything else in
        // the test.
        val importOperations = importOperations()
        // Preflight counts only what the document holds: one client, one appointment, and the
        // charge plus the payment. The client inserted after the export is not counted.
        val preparedImport = (importOperations.prepare(document) as BackupImportPreparationResult.Success).prepared
        assertEquals(1, preparedImport.summary.clientCount)
        assertEquals(1, preparedImport.summary.appointmentCount)
        assertEquals(2, preparedImport.summary.clientLedgerEntryCount)
        // Only a Committed result carries the encoded root reset token checked below; any other
        // result fails the cast.
        val restored = importOperations.restore(preparedImport) as BackupImportRestoreResult.Committed

        // Equality with the pre-export snapshot means the client added after the export is gone
        // and every saved row came back unchanged.
        assertEquals(exported, snapshotOfClientsAppointmentsAndLedger())
        // requireNotNull fails the test if the encoded token does not decode, and the shared gate
        // must then accept the decoded token.
        val token = requireNotNull(VelvitixRootResetToken.decode(restored.encodedRootResetToken))
        assertTrue(storeWriteGate.acknowledgeRootReset(token))
    }

    @Test
    fun preflightRefusesForeignAndDamagedFilesWithTheirMessages() = runBlocking {
        enterClientWithPaidAppointment()
        val prepared = (exportOperations().prepare(clock.instant()) as BackupPreparationResult.Success).prepared
        // Reading the prepared file's text needs the concrete DefaultPreparedBackupExport type;
        // the damaged variants below are all derived from this real export.
        val exportedText = (prepared as DefaultPreparedBackupExport).value.file.readText()

        // Valid JSON of a different shape is refused as unopenable and yields no per-record
        // issues.
        val foreign = preflight(pickedDocument("foreign.json", """{"notes":[{"title":"Список покупок"}]}"""))
        assertEquals(BackupImportNoticeKind.CANNOT_OPEN_FILE, foreign.notice?.kind)
        assertTrue(foreign.issues.isEmpty())

        // Cutting the text at half its length leaves JSON that cannot be parsed; for example, 1000
        // characters become the first 500. This gives the same notice as a foreign file.
        val truncated = preflight(pickedDocument("truncated.json", exportedText.substring(0, exportedText.length / 2)))
        assertEquals(BackupImportNoticeKind.CANNOT_OPEN_FILE, truncated.notice?.kind)

        // An appointment that names a client the file does not hold is refused record by record.
        val dangling = exportedText.replace(
            "\"clientId\": \"${CLIENT_ID.toString().uppercase()}\"",
            "\"clientId\": \"${UUID.randomUUID().toString().uppercase()}\"",
        )
        // The replace only matches if the export writes the client id uppercase after a quote,
        // colon and space. If the format differed, the text would stay intact and the
        // FILE_NOT_SUITABLE assertion would fail.
        val broken = preflight(pickedDocument("broken.json", dangling))
        assertEquals(BackupImportNoticeKind.FILE_NOT_SUITABLE, broken.notice?.kind)
        // first throws NoSuchElementException if no issue carries the Запись location, the
        // appointment's record.
        val appointmentIssue = broken.issues.first { it.locationTitle == "Запись" }
        assertEquals("Копия повреждена или создана в неподдерживаемой версии приложения.", appointmentIssue.userMessage)
        // Preflight only reads: the store still holds just the seeded client after all three
        // picks.
        assertEquals(listOf(CLIENT_NAME), database.backupExportDao().getClients().map { it.name })
    }

    /** Picks the document on the backup screen's import flow and returns the state it settles in. */
    private suspend fun preflight(documentReference: String) = coroutineScope {
        val holder = BackupImportStateHolder(importOperations(), this)
        // The calls follow the screen's order: activate, ask for a document, then deliver the
        // picked reference.
        holder.activateBackupImport()
        holder.requestBackupDocument()
        holder.onBackupImportDocumentResult(documentReference)
        // Requiring a notice as well as IDLE skips any idle state that has not yet reported the
        // preflight outcome.
        holder.backupImportState.first { it.phase == BackupImportPhase.IDLE && it.notice != null }
    }

    private suspend fun enterClientWithPaidAppointment() {
        val createdAt = Instant.parse("2025-02-20T09:00:00.000Z")
        // createOrNull returns null for invalid input, so the !! fails the test at seeding instead
        // of inserting nothing.
        database.clientDao().insert(
            Client.createOrNull(CLIENT_ID, CLIENT_NAME, phone = "+7 900 123-45-67", createdAt = createdAt)!!
                .toEntity().value(),
        )
        // A completed 90-minute appointment for the seeded client, priced 250_000, which the
        // ledger entries below charge and pay.
        val appointment = Appointment.createOrNull(
            id = APPOINTMENT_ID,
            clientId = CLIENT_ID,
            startsAt = Instant.parse("2025-02-25T12:00:00.000Z"),
            durationMinutes = 90,
            serviceName = "Стрижка",
            priceMinor = 250_000,
            status = AppointmentStatus.COMPLETED,
            createdAt = createdAt,
        )!!
        database.appointmentDao().insert(appointment.toEntity().value())
        // The charge of -250_000 and the payment of +250_000 net to zero. Both are linked to the
        // appointment, and they are the two ledger entries the import summary expects.
        listOf(
            ledgerEntry(ClientLedgerEntryKind.APPOINTMENT_CHARGE, -250_000, "Стрижка"),
            ledgerEntry(ClientLedgerEntryKind.PAYMENT, 250_000, "Оплата"),
        ).forEach { database.clientLedgerEntryDao().insert(it.toEntity().value()) }
    }

    /**
     * Each entry gets a random id, which is why the snapshot sorts by id rather than relying on
     * insert order.
     */
    private fun ledgerEntry(kind: ClientLedgerEntryKind, amount: Long, title: String) =
        ClientLedgerEntry.createOrNull(
            id = UUID.randomUUID(),
            clientId = CLIENT_ID,
            kind = kind,
            balanceDeltaMinor = amount,
            occurredAt = Instant.parse("2025-02-25T13:30:00.000Z"),
            title = title,
            appointmentId = APPOINTMENT_ID,
            createdAt = Instant.parse("2025-02-25T13:30:00.000Z"),
        )!!

    /**
     * A minimal client with a random id and no phone, inserted after the export to give the
     * restore a row to remove.
     */
    private fun newClient(name: String) =
        Client.createOrNull(UUID.randomUUID(), name, createdAt = Instant.parse("2025-03-01T09:00:00.000Z"))!!

    /**
     * Each list is sorted by id so the comparison ignores the order the DAO returns rows in; one
     * List<Any> lets a single assertEquals cover all three tables.
     */
    private suspend fun snapshotOfClientsAppointmentsAndLedger(): List<Any> {
        val dao = database.backupExportDao()
        return listOf(
            dao.getClients().sortedBy { it.id },
            dao.getAppointments().sortedBy { it.id },
            dao.getClientLedgerEntries().sortedBy { it.id },
        )
    }

    /**
     * Builds fresh export operations with Default for computation and IO for file and resolver
     * work. Prepared files land in the share cache directory that sharedFile and FileProvider also
     * use.
     */
    private fun exportOperations() = DefaultBackupExportOperations(
        BackupExportPreparationService(
            RoomBackupExportSnapshotSource(database, computationDispatcher = Dispatchers.Default),
            BackupPreparedFileStore(backupShareCacheDirectory(context)),
            BackupExportMetadataFactory.android("1.0", "1"),
            Dispatchers.Default,
            Dispatchers.IO,
        ),
        BackupDocumentWriter(context.contentResolver, Dispatchers.IO),
        AndroidBackupShareUriFactory(context),
        Dispatchers.IO,
    )

    /**
     * Preflight resolves zones as UTC, and the restore repository shares the test's write gate and
     * fixed clock.
     */
    private fun importOperations() = DefaultBackupImportOperations(
        BackupImportPreflightService(
            BackupImportDocumentReader(context.contentResolver, Dispatchers.IO),
            BackupImportMapper(),
            ZoneIdProvider { ZoneOffset.UTC },
            Dispatchers.Default,
        ),
        RoomBackupRestoreRepository(database, storeWriteGate, clock = PersistenceClock(clock)),
    )

    /**
     * A document the picker returned from another app. FileProvider caches its root per process
     * while Robolectric gives each test a new cache directory, so only one test goes through it.
     */
    private fun pickedDocument(name: String, text: String): String {
        // A documents-provider URI that no FileProvider resolves; the shadow resolver serves the
        // registered bytes when the reader opens it.
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/$name")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(text.toByteArray()))
        return uri.toString()
    }

    private fun sharedFile(path: String): String {
        // The path is relative to the share cache directory, which FileProvider must cover, or
        // getUriForFile throws IllegalArgumentException.
        val file = File(backupShareCacheDirectory(context), path)
        file.parentFile?.mkdirs()
        // The parent directories are created first so createNewFile can succeed, and the document
        // starts empty.
        file.createNewFile()
        return FileProvider.getUriForFile(context, AUTHORITY, file).toString()
    }

    /**
     * Unwraps a mapping result; a failure surfaces as a ClassCastException that fails the test
     * during seeding.
     */
    private fun <T> EntityMappingResult<T>.value(): T = (this as EntityMappingResult.Success).value

    private companion object {
        const val AUTHORITY = "app.velvitix.backup-files"
        const val CLIENT_NAME = "Анна Смирнова"
        /**
         * Besides keying the seeded rows, this id is matched as text in the exported JSON by the
         * dangling-reference check.
         */
        val CLIENT_ID: UUID = UUID.fromString("0b7e4c52-3f1a-4d7e-9b2c-6a1f0e8d5c34")
        val APPOINTMENT_ID: UUID = UUID.fromString("c1d2e3f4-a5b6-4c7d-8e9f-0a1b2c3d4e5f")
    }
}
