// Stand-in, not a device part: the phone's contacts provider (authority com.android.contacts), which
// Robolectric lacks. It keeps phone data rows in memory and answers a query on one row's URI, as
// the contacts picker hands it back, with that row's display name, name source and number. Register
// it with Robolectric.setupContentProvider(ContactsStandInProvider::class.java,
// ContactsContract.AUTHORITY) and add contacts to the instance that call returns.
package app.velvitix.stubs.contacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class ContactsStandInProvider : ContentProvider() {
    private class PhoneRow(val displayName: String, val displayNameSource: Int, val number: String)

    private val phoneRows = ConcurrentHashMap<Long, PhoneRow>()
    private val nextRowId = AtomicLong(1)

    /** Adds a contact with one number and returns the phone data row URI a picker returns for it. */
    fun addPhoneContact(
        displayName: String,
        number: String,
        displayNameSource: Int = ContactsContract.DisplayNameSources.STRUCTURED_NAME,
    ): Uri {
        val rowId = nextRowId.getAndIncrement()
        phoneRows[rowId] = PhoneRow(displayName, displayNameSource, number)
        return ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, rowId)
    }

    override fun onCreate(): Boolean = true

    // A data row URI (.../data/<id> or .../data/phones/<id>) gives that row, or no row when the id
    // is unknown; the columns are the ones asked for, unknown ones null.
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        // For a null projection the Android contacts provider returns all of its columns, but this
        // stub gives only these three.
        val columns = projection ?: arrayOf(
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.Contacts.DISPLAY_NAME_SOURCE,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        val cursor = MatrixCursor(columns)
        // Selection, selection arguments, sort order and the rest of the URI's path are ignored,
        // so any URI that ends in a known id gives that row; the real provider filters by all of
        // them.
        val row = uri.lastPathSegment?.toLongOrNull()?.let(phoneRows::get) ?: return cursor
        cursor.addRow(
            columns.map { column ->
                when (column) {
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY -> row.displayName
                    ContactsContract.Contacts.DISPLAY_NAME_SOURCE -> row.displayNameSource
                    ContactsContract.CommonDataKinds.Phone.NUMBER -> row.number
                    else -> null
                }
            },
        )
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
