/*
 * Builds the system contact-picker intent and validates what the picker returns. At API level 37
 * and above, it uses the multi-select PICK_CONTACTS action with a 50-contact limit and a list of
 * requested data fields. Below that, it uses ACTION_PICK over phone rows, which returns a single
 * row. parseResult maps the activity result to Cancelled, Invalid or Selected. A Selected result
 * carries the mode and the URI string. isValidResultUri is the shared check, and the import source
 * runs it again before reading.
 */
package app.velvitix.feature.clients.platform

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract

object AndroidClientContactPicker {
    const val MAX_SELECTED_CONTACTS = 50

    /**
     * Maps any given API level to a mode; createLaunchRequest applies the same threshold to the
     * running device.
     */
    fun modeForApiLevel(apiLevel: Int): ClientContactPickerMode =
        if (apiLevel >= PRIVACY_PRESERVING_PICKER_API_LEVEL) {
            ClientContactPickerMode.PRIVACY_PRESERVING_MULTIPLE
        } else {
            ClientContactPickerMode.LEGACY_SINGLE_PHONE
        }

    fun createLaunchRequest(): ClientContactPickerLaunchRequest =
        if (Build.VERSION.SDK_INT >= PRIVACY_PRESERVING_PICKER_API_LEVEL) {
            ClientContactPickerLaunchRequest(
                mode = ClientContactPickerMode.PRIVACY_PRESERVING_MULTIPLE,
                intent = createPrivacyPreservingIntent(),
            )
        } else {
            ClientContactPickerLaunchRequest(
                mode = ClientContactPickerMode.LEGACY_SINGLE_PHONE,
                intent = createLegacyIntent(),
            )
        }

    internal fun createIntent(mode: ClientContactPickerMode): Intent = when (mode) {
        ClientContactPickerMode.PRIVACY_PRESERVING_MULTIPLE -> createPrivacyPreservingIntent()
        ClientContactPickerMode.LEGACY_SINGLE_PHONE -> createLegacyIntent()
    }

    fun parseResult(
        mode: ClientContactPickerMode,
        resultCode: Int,
        resultData: Intent?,
    ): ClientContactPickerResult {
        // RESULT_CANCELED is checked first; any other code that is not RESULT_OK, such as a custom
        // result, is Invalid.
        if (resultCode == Activity.RESULT_CANCELED) return ClientContactPickerResult.Cancelled
        if (resultCode != Activity.RESULT_OK) return ClientContactPickerResult.Invalid
        val uri = resultData?.data ?: return ClientContactPickerResult.Invalid
        if (!isValidResultUri(mode, uri)) return ClientContactPickerResult.Invalid
        val selection = ClientContactPickerSelection(
            mode,
            uri.toString(),
        )
        return ClientContactPickerResult.Selected(selection)
    }

    internal fun isValidResultUri(
        mode: ClientContactPickerMode,
        uri: Uri,
    ): Boolean {
        // Any query or fragment is rejected, so only the scheme, authority and path identify the
        // selection.
        if (uri.scheme != CONTENT_SCHEME || uri.encodedQuery != null || uri.encodedFragment != null) {
            return false
        }
        return when (mode) {
            ClientContactPickerMode.PRIVACY_PRESERVING_MULTIPLE -> {
                Build.VERSION.SDK_INT >= PRIVACY_PRESERVING_PICKER_API_LEVEL &&
                    uri.authority == "com.android.contacts.picker.sessions" &&
                    uri.pathSegments.size == 2 &&
                    uri.pathSegments.first() == SESSION_PATH_SEGMENT &&
                    uri.pathSegments.last().isNotBlank() &&
                    uri.pathSegments.last().length <= MAX_SESSION_ID_LENGTH
            }
            ClientContactPickerMode.LEGACY_SINGLE_PHONE -> {
                uri.authority == ContactsContract.AUTHORITY && isLegacyPhoneRowUri(uri)
            }
        }
    }

    /**
     * Accepts the Data or Phone content URI path followed by a positive decimal row id, such as
     * data/phones/42. 9999999999999999999 has 19 digits but overflows Long, so toLongOrNull
     * rejects it.
     */
    private fun isLegacyPhoneRowUri(uri: Uri): Boolean {
        val segments = uri.pathSegments
        val rowId = segments.lastOrNull() ?: return false
        return rowId.isNotEmpty() &&
            rowId.length <= MAX_PROVIDER_ROW_ID_LENGTH &&
            rowId.all { character -> character in '0'..'9' } &&
            rowId.toLongOrNull()?.let { value -> value > 0 } == true &&
            segments.dropLast(1).let { base ->
                base == ContactsContract.Data.CONTENT_URI.pathSegments ||
                    base == ContactsContract.CommonDataKinds.Phone.CONTENT_URI.pathSegments
            }
    }

    /**
     * Allows multiple selection capped at 50 and asks only for name, organization, phone and event
     * fields, the MIME types that ContactAccumulator reads.
     */
    private fun createPrivacyPreservingIntent(): Intent = Intent("android.provider.action.PICK_CONTACTS").apply {
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        putExtra("android.provider.extra.PICK_CONTACTS_SELECTION_LIMIT", MAX_SELECTED_CONTACTS)
        putStringArrayListExtra(
            "android.provider.extra.PICK_CONTACTS_REQUESTED_DATA_FIELDS",
            arrayListOf(
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
            ),
        )
    }

    /**
     * Picks from phone rows, so the result URI names one phone data row, as isLegacyPhoneRowUri
     * expects.
     */
    private fun createLegacyIntent(): Intent = Intent(
        Intent.ACTION_PICK,
    ).setDataAndType(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE,
    )

    private const val CONTENT_SCHEME = "content"
    private const val MAX_PROVIDER_ROW_ID_LENGTH = 19
    private const val SESSION_PATH_SEGMENT = "sessions"
    private const val MAX_SESSION_ID_LENGTH = 2_048
    private const val PRIVACY_PRESERVING_PICKER_API_LEVEL = 37
}
