package app.velvitix.core.presentation.failure

import androidx.annotation.StringRes
import app.velvitix.R
import app.velvitix.core.data.mapper.EntityMappingError

/**
 * unreadableRecord is set only by invalidStoredData. Every other factory leaves it null.
 */
data class ReadFailurePresentation(
    val kind: ReadFailureKind,
    @param:StringRes val titleRes: Int,
    @param:StringRes val messageRes: Int,
    val unreadableRecord: EntityMappingError? = null,
) {
    companion object {
        fun databaseRead(): ReadFailurePresentation = ReadFailurePresentation(
            kind = ReadFailureKind.DATABASE_READ,
            titleRes = R.string.read_failure_database_read_title,
            messageRes = R.string.read_failure_retry_message,
        )

        /**
         * With no mapping error there is no record to describe, so the support message replaces
         * the invalid-data message.
         */
        fun invalidStoredData(error: EntityMappingError?): ReadFailurePresentation = ReadFailurePresentation(
            kind = ReadFailureKind.INVALID_STORED_DATA,
            titleRes = R.string.read_failure_invalid_stored_data_title,
            messageRes = if (error == null) {
                R.string.read_failure_support_message
            } else {
                R.string.read_failure_invalid_stored_data_message
            },
            unreadableRecord = error,
        )

        fun deviceSettingsRead(): ReadFailurePresentation = ReadFailurePresentation(
            kind = ReadFailureKind.DEVICE_SETTINGS_READ,
            titleRes = R.string.read_failure_device_settings_title,
            messageRes = R.string.read_failure_retry_message,
        )

        /**
         * Pairs any kind with a caller-chosen title and the support message. No unreadable record
         * is attached.
         */
        fun supportOnly(kind: ReadFailureKind, @StringRes titleRes: Int): ReadFailurePresentation = ReadFailurePresentation(
            kind = kind,
            titleRes = titleRes,
            messageRes = R.string.read_failure_support_message,
        )
    }
}
