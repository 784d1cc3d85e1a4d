/*
 * Reads the contacts picked in the system contact picker from the contacts provider and turns them
 * into import records on the injected I/O dispatcher. read rechecks the selection URI and then
 * takes one of two paths. The privacy-preserving path merges many data rows into per-contact
 * accumulators keyed by lookup key. The legacy path expects at most one phone row. Each provider
 * query runs inside a cancellable suspension whose CancellationSignal is cancelled with the
 * coroutine. Caps on rows, contacts, phones and text lengths end a read with SelectionTooLarge;
 * missing columns, a null cursor or a runtime error give DataUnavailable.
 */
package app.velvitix.feature.clients.platform

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.CancellationSignal
import android.provider.ContactsContract
import java.util.concurrent.CancellationException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The private constructor takes a ContactImportQuery; the two public constructors adapt either a
 * ContentResolver or a plain function into one.
 */
class AndroidClientContactImportSource private constructor(
    private val ioDispatcher: CoroutineDispatcher,
    private val query: ContactImportQuery,
) : ClientContactImportSource {
    /**
     * Queries with no selection, arguments or sort order, so every row behind the picked URI is
     * returned.
     */
    constructor(
        contentResolver: ContentResolver,
        ioDispatcher: CoroutineDispatcher,
    ) : this(
        ioDispatcher = ioDispatcher,
        query = ContactImportQuery { uri, projection, cancellationSignal ->
            contentResolver.query(
                uri,
                projection,
                null,
                null,
                null,
                cancellationSignal,
            )
        },
    )

    /**
     * Takes the query as a function whose signal parameter is nullable, although
     * ContactImportQuery always passes a non-null signal.
     */
    constructor(
        ioDispatcher: CoroutineDispatcher,
        query: (Uri, Array<String>, CancellationSignal?) -> Cursor?,
    ) : this(
        ioDispatcher = ioDispatcher,
        query = ContactImportQuery { uri, projection, cancellationSignal ->
            query(uri, projection, cancellationSignal)
        },
    )

    /**
     * Parses the stored URI string again and rechecks it with the same rule parseResult used. A
     * URI that no longer passes gives InvalidSelection before any query is made.
     */
    override suspend fun read(
        selection: ClientContactPickerSelection,
    ): ClientContactImportReadResult = withContext(ioDispatcher) {
        // Captured once, so the checkpoint lambdas handed to the readers check this same job.
        val context = currentCoroutineContext()
        context.ensureActive()
        val uri = Uri.parse(selection.encodedUri)
        if (!AndroidClientContactPicker.isValidResultUri(selection.mode, uri)) {
            return@withContext ClientContactImportReadResult.InvalidSelection
        }
        try {
            val result = when (selection.mode) {
                ClientContactPickerMode.PRIVACY_PRESERVING_MULTIPLE ->
                    readPrivacyPreservingSelection(uri) { context.ensureActive() }
                ClientContactPickerMode.LEGACY_SINGLE_PHONE ->
                    readLegacySelection(uri) { context.ensureActive() }
            }
            // Checks once more after reading, so a result finished after cancellation is not
            // returned.
            context.ensureActive()
            result
        } catch (cancelled: CancellationException) {
            context.ensureActive()
            throw cancelled
        } catch (unavailable: RuntimeException) {
            context.ensureActive()
            ClientContactImportReadResult.DataUnavailable
        }
    }

    /**
     * Each cursor row is one data row of some contact. Rows that share a lookup key go into one
     * accumulator, and the linked map keeps contacts in the order of their first row.
     */
    internal suspend fun readPrivacyPreservingSelection(
        uri: Uri,
        cancellationCheckpoint: () -> Unit,
    ): ClientContactImportReadResult {
        val cursor = queryProvider(uri, MODERN_PROJECTION)
            ?: return ClientContactImportReadResult.DataUnavailable
        return cursor.use { liveCursor ->
            val columns = ModernColumns.from(liveCursor)
                ?: return ClientContactImportReadResult.DataUnavailable
            val contacts = linkedMapOf<String, ContactAccumulator>()
            var rowCount = 0
            // The checkpoint runs before each moveToNext, so cancellation is noticed between rows.
            while (true) {
                cancellationCheckpoint()
                if (!liveCursor.moveToNext()) break
                rowCount += 1
                // Rows are counted before they are parsed: with a limit of 5,000, the 5,001st row
                // ends the read with SelectionTooLarge even if every earlier row was fine.
                if (rowCount > MAX_RESULT_ROWS) {
                    return ClientContactImportReadResult.SelectionTooLarge
                }
                val lookupKey = liveCursor.safeString(columns.lookupKey)
                    ?: return ClientContactImportReadResult.DataUnavailable
                // A null, blank or overlong key fails the whole selection instead of skipping the
                // row.
                if (lookupKey.isBlank() || lookupKey.length > MAX_LOOKUP_KEY_LENGTH) {
                    return ClientContactImportReadResult.DataUnavailable
                }
                val accumulator = contacts[lookupKey] ?: run {
                    // At most 50 distinct contacts per selection.
                    if (contacts.size >= AndroidClientContactPicker.MAX_SELECTED_CONTACTS) {
                        return ClientContactImportReadResult.SelectionTooLarge
                    }
                    ContactAccumulator().also { contacts[lookupKey] = it }
                }
                // order is the 1-based row number; toRecord uses it to break ties between birthday
                // rows that have equal primary flags.
                val fieldsAccepted = accumulator.accept(
                    mimeType = liveCursor.safeString(columns.mimeType),
                    data1 = liveCursor.safeString(columns.data1),
                    data2 = liveCursor.safeString(columns.data2),
                    displayName = liveCursor.safeString(columns.displayName),
                    displayNameSource = liveCursor.safeInt(columns.displayNameSource),
                    isPrimary = liveCursor.safeInt(columns.isPrimary) == 1,
                    isSuperPrimary = liveCursor.safeInt(columns.isSuperPrimary) == 1,
                    order = rowCount,
                )
                // accept fails only on an overlong text field or on more than 100 phones for one
                // contact; both cases are reported as SelectionTooLarge.
                if (!fieldsAccepted) {
                    return ClientContactImportReadResult.SelectionTooLarge
                }
            }
            // toRecord returns null for a contact with no usable name, so Success can hold fewer
            // records than distinct keys, or none at all.
            ClientContactImportReadResult.Success(
                contacts.values.mapNotNull { accumulator -> accumulator.toRecord() },
            )
        }
    }

    /**
     * The legacy picker result names a single phone data row, so this path accepts zero or one row
     * and treats more as unreadable.
     */
    internal suspend fun readLegacySelection(
        uri: Uri,
        cancellationCheckpoint: () -> Unit,
    ): ClientContactImportReadResult {
        val cursor = queryProvider(uri, LEGACY_PROJECTION)
            ?: return ClientContactImportReadResult.DataUnavailable
        return cursor.use { liveCursor ->
            val columns = LegacyColumns.from(liveCursor)
                ?: return ClientContactImportReadResult.DataUnavailable
            cancellationCheckpoint()
            // An empty cursor gives an empty Success, not an error.
            if (!liveCursor.moveToFirst()) {
                return ClientContactImportReadResult.Success(emptyList())
            }
            val displayName = liveCursor.safeString(columns.displayName)
            val displayNameSource = liveCursor.safeInt(columns.displayNameSource)
            val phone = liveCursor.safeString(columns.phone)
            cancellationCheckpoint()
            when {
                // A second row means the URI did not name a single phone row, so the result is
                // DataUnavailable.
                liveCursor.moveToNext() -> ClientContactImportReadResult.DataUnavailable
                !isSafeText(displayName, MAX_NAME_LENGTH) || !isSafeText(phone, MAX_PHONE_LENGTH) ->
                    ClientContactImportReadResult.SelectionTooLarge
                else -> {
                    // The contact is kept only when its display name comes from a structured name
                    // or an organization; any other source gives an empty Success. A null phone
                    // leaves phoneNumbers empty.
                    val contact = displayName
                        ?.takeIf { isAcceptedDisplayNameSource(displayNameSource) }
                        ?.let { name ->
                            ClientContactImportRecord(
                                displayName = name,
                                phoneNumbers = listOfNotNull(phone),
                                birthdayValues = emptyList(),
                            )
                        }
                    ClientContactImportReadResult.Success(listOfNotNull(contact))
                }
            }
        }
    }

    /**
     * Wraps the provider query. The signal passed in is cancelled when the awaiting coroutine is
     * cancelled, so the provider can abort.
     */
    fun interface ContactImportQuery {
        fun query(
            uri: Uri,
            projection: Array<String>,
            cancellationSignal: CancellationSignal,
        ): Cursor?
    }

    /**
     * The query runs synchronously inside the suspension. If the job is cancelled,
     * invokeOnCancellation cancels the signal, which can abort a query that is still running.
     */
    private suspend fun queryProvider(uri: Uri, projection: Array<String>): Cursor? =
        suspendCancellableCoroutine { continuation ->
            val cancellationSignal = CancellationSignal()
            continuation.invokeOnCancellation { cancellationSignal.cancel() }
            try {
                resumeClosingCursorOnCancellation(
                    continuation,
                    query.query(uri, projection, cancellationSignal),
                )
            } catch (unavailable: RuntimeException) {
                continuation.resumeWithException(unavailable)
            }
        }

    // Closes the cursor if the coroutine was cancelled before it could take it.
    private fun resumeClosingCursorOnCancellation(
        continuation: CancellableContinuation<Cursor?>,
        cursor: Cursor?,
    ) {
        continuation.resume(cursor) { _, resumedCursor, _ -> resumedCursor?.close() }
    }

    /**
     * Holds column indexes resolved once per cursor. from returns null as soon as any projected
     * column is absent, and the reader turns that into DataUnavailable.
     */
    private data class ModernColumns(
        val lookupKey: Int,
        val displayName: Int,
        val displayNameSource: Int,
        val mimeType: Int,
        val data1: Int,
        val data2: Int,
        val isPrimary: Int,
        val isSuperPrimary: Int,
    ) {
        companion object {
            fun from(cursor: Cursor): ModernColumns? {
                // The literal is the column name that Contacts.LOOKUP_KEY requests in
                // MODERN_PROJECTION.
                val lookupKey = cursor.column("lookup") ?: return null
                val displayName = cursor.column(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY) ?: return null
                val displayNameSource = cursor.column(ContactsContract.Contacts.DISPLAY_NAME_SOURCE) ?: return null
                val mimeType = cursor.column(ContactsContract.Data.MIMETYPE) ?: return null
                val data1 = cursor.column(ContactsContract.Data.DATA1) ?: return null
                val data2 = cursor.column(ContactsContract.Data.DATA2) ?: return null
                val isPrimary = cursor.column(ContactsContract.Data.IS_PRIMARY) ?: return null
                val isSuperPrimary = cursor.column(ContactsContract.Data.IS_SUPER_PRIMARY) ?: return null
                return ModernColumns(
                    lookupKey = lookupKey,
                    displayName = displayName,
                    displayNameSource = displayNameSource,
                    mimeType = mimeType,
                    data1 = data1,
                    data2 = data2,
                    isPrimary = isPrimary,
                    isSuperPrimary = isSuperPrimary,
                )
            }
        }
    }

    /**
     * Column indexes for the legacy projection. from returns null if any of the three columns is
     * missing.
     */
    private data class LegacyColumns(
        val displayName: Int,
        val displayNameSource: Int,
        val phone: Int,
    ) {
        companion object {
            fun from(cursor: Cursor): LegacyColumns? {
                val displayName = cursor.column(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY) ?: return null
                val displayNameSource = cursor.column(ContactsContract.Contacts.DISPLAY_NAME_SOURCE) ?: return null
                val phone = cursor.column(ContactsContract.CommonDataKinds.Phone.NUMBER) ?: return null
                return LegacyColumns(displayName, displayNameSource, phone)
            }
        }
    }

    /**
     * Collects one contact across its rows: the first accepted display name, the first structured
     * name, the first organization, every non-null phone and all birthday events.
     */
    private class ContactAccumulator {
        private var acceptedDisplayName: String? = null
        private var structuredName: String? = null
        private var organizationName: String? = null
        private val phones = mutableListOf<String>()
        private val birthdays = mutableListOf<BirthdayRow>()

        fun accept(
            mimeType: String?,
            data1: String?,
            data2: String?,
            displayName: String?,
            displayNameSource: Int?,
            isPrimary: Boolean,
            isSuperPrimary: Boolean,
            order: Int,
        ): Boolean {
            // The length checks run before the MIME type is matched, so an overlong display name
            // on any row fails the read. Rows with other MIME types pass through unchanged.
            if (!isSafeText(mimeType, MAX_MIME_TYPE_LENGTH)) return false
            if (!isSafeText(displayName, MAX_NAME_LENGTH)) return false
            // Only the first row whose name source is accepted sets this fallback. If that row's
            // name is null, the field stays open for a later row.
            if (isAcceptedDisplayNameSource(displayNameSource) && acceptedDisplayName == null) {
                acceptedDisplayName = displayName
            }
            when (mimeType) {
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                    if (!isSafeText(data1, MAX_PHONE_LENGTH)) return false
                    // Null numbers are skipped; the 101st non-null phone for one contact fails the
                    // read.
                    data1?.let {
                        if (phones.size >= MAX_PHONES_PER_CONTACT) return false
                        phones += it
                    }
                }
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                    if (!isSafeText(data1, MAX_NAME_LENGTH)) return false
                    if (organizationName == null) organizationName = data1
                }
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE -> {
                    if (!isSafeText(data1, MAX_BIRTHDAY_LENGTH)) return false
                    if (!isSafeText(data2, MAX_BIRTHDAY_LENGTH)) return false
                    // data2 holds the event type, so only birthday events are kept and other event
                    // types are ignored.
                    if (data2?.toIntOrNull() == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                        data1?.let {
                            birthdays += BirthdayRow(
                                value = it,
                                isSuperPrimary = isSuperPrimary,
                                isPrimary = isPrimary,
                                order = order,
                            )
                        }
                    }
                }
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                    if (!isSafeText(data1, MAX_NAME_LENGTH)) return false
                    if (structuredName == null) structuredName = data1
                }
            }
            return true
        }

        /**
         * The name is taken from the structured name, then the organization, then the accepted
         * display name; a contact with none of these is dropped. Birthdays are sorted
         * super-primary first, then primary, then by row order. For example, rows (primary, order
         * 3) and (super-primary, order 7) put the order-7 value first.
         */
        fun toRecord(): ClientContactImportRecord? {
            val name = structuredName ?: organizationName ?: acceptedDisplayName ?: return null
            val birthdayValues = birthdays
                .sortedWith(
                    compareByDescending<BirthdayRow> { it.isSuperPrimary }
                        .thenByDescending { it.isPrimary }
                        .thenBy { it.order },
                )
                .map { it.value }
            return ClientContactImportRecord(
                displayName = name,
                phoneNumbers = phones.toList(),
                birthdayValues = birthdayValues,
            )
        }
    }

    private data class BirthdayRow(
        val value: String,
        val isSuperPrimary: Boolean,
        val isPrimary: Boolean,
        val order: Int,
    )

    private companion object {
        /**
         * The cap on cursor rows for the privacy-preserving read, counted across all picked
         * contacts.
         */
        const val MAX_RESULT_ROWS = 5_000

        val MODERN_PROJECTION = arrayOf(
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.Contacts.DISPLAY_NAME_SOURCE,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA2,
            ContactsContract.Data.IS_PRIMARY,
            ContactsContract.Data.IS_SUPER_PRIMARY,
        )

        /**
         * Only names from these two sources are used as a contact's display name.
         */
        fun isAcceptedDisplayNameSource(source: Int?): Boolean =
            source == ContactsContract.DisplayNameSources.STRUCTURED_NAME ||
                source == ContactsContract.DisplayNameSources.ORGANIZATION
        val LEGACY_PROJECTION = arrayOf(
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.Contacts.DISPLAY_NAME_SOURCE,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        /**
         * Text limits in characters. Exceeding one ends the read with SelectionTooLarge, except
         * for the lookup key, which gives DataUnavailable.
         */
        const val MAX_LOOKUP_KEY_LENGTH = 2_048
        const val MAX_NAME_LENGTH = 512
        const val MAX_MIME_TYPE_LENGTH = 256
        const val MAX_PHONE_LENGTH = 256
        const val MAX_BIRTHDAY_LENGTH = 64
        const val MAX_PHONES_PER_CONTACT = 100
    }
}

/**
 * getColumnIndex returns -1 for an absent column; this turns that into null.
 */
private fun Cursor.column(name: String): Int? =
    getColumnIndex(name).takeIf { index -> index >= 0 }

/**
 * Checks isNull first, so a NULL cell reads as null rather than whatever getString returns for it.
 */
private fun Cursor.safeString(column: Int): String? =
    if (isNull(column)) null else getString(column)

/**
 * A NULL cell reads as null rather than 0, so a missing flag is never treated as a value.
 */
private fun Cursor.safeInt(column: Int): Int? =
    if (isNull(column)) null else getInt(column)

/**
 * Null always passes; only the length in UTF-16 chars is checked against the limit.
 */
private fun isSafeText(text: String?, maxLength: Int): Boolean =
    text == null || text.length <= maxLength
