/*
 * Describes a read failure as a kind, a title string and a message string, plus an optional
 * mapping error naming the unreadable record. The companion factories build the fixed
 * combinations. message() then resolves the text, passing a description of the record as a format
 * argument only when one is attached. recordDescription and the nameRes properties turn the
 * error's model type or field into a localised name.
 */
package app.velvitix.core.presentation.failure

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.velvitix.R
import app.velvitix.core.data.mapper.EntityMappingError
import app.velvitix.core.data.mapper.PersistedEnumField
import app.velvitix.core.data.mapper.PersistedModelType

/**
 * When unreadableRecord is non-null, message() formats messageRes with the record description as
 * its single argument.
 */
data class ReadFailurePresentation(
    val kind: ReadFailureKind,
    @param:StringRes val titleRes: Int,
    @param:StringRes val messageRes: Int,
    val unreadableRecord: EntityMappingError? = null,
) {
    companion object {
        /**
         * Database read failures pair their own title with the shared retry message and carry no
         * record.
         */
        fun databaseRead(): ReadFailurePresentation = ReadFailurePresentation(
            kind = ReadFailureKind.DATABASE_READ,
            titleRes = R.string.read_failure_database_read_title,
            messageRes = R.string.read_failure_retry_message,
        )

        /**
         * A null error falls back to the support message, formatted with no argument. A non-null
         * error selects the message that receives a record description. For example,
         * UnknownRawValue for APPOINTMENT_STATUS yields that message built around the appointment
         * status field name.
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
         * The caller chooses the kind and title. The message is always the support message with no
         * record, so it is formatted without arguments.
         */
        fun supportOnly(kind: ReadFailureKind, @StringRes titleRes: Int): ReadFailurePresentation = ReadFailurePresentation(
            kind = kind,
            titleRes = titleRes,
            messageRes = R.string.read_failure_support_message,
        )
    }
}

/** A human-readable read-failure message. */
@Composable
fun ReadFailurePresentation.message(): String {
    // The local copy shadows the property, so the null check below smart-casts it for the
    // formatted branch.
    val unreadableRecord = unreadableRecord
    return if (unreadableRecord == null) {
        stringResource(messageRes)
    } else {
        stringResource(messageRes, recordDescription(unreadableRecord))
    }
}

/**
 * An invalid model is described by its model name alone. An unrepresentable instant gets a wrapper
 * string around the model name, and an unknown raw value a wrapper around the field name rather
 * than a model name.
 */
@Composable
private fun recordDescription(error: EntityMappingError): String = when (error) {
    is EntityMappingError.InvalidModel ->
        stringResource(error.modelType.nameRes)
    is EntityMappingError.UnrepresentableInstant ->
        stringResource(R.string.read_failure_record_unrepresentable_instant, stringResource(error.modelType.nameRes))
    is EntityMappingError.UnknownRawValue ->
        stringResource(R.string.read_failure_record_unknown_raw_value, stringResource(error.field.nameRes))
}

/**
 * These when expressions have no else branch, so adding a model type constant fails compilation
 * until it gets a name string here.
 */
val PersistedModelType.nameRes: Int
    get() = when (this) {
        PersistedModelType.CLIENT -> R.string.read_failure_record_client
        PersistedModelType.APPOINTMENT -> R.string.read_failure_record_appointment
        PersistedModelType.CLIENT_LEDGER_ENTRY -> R.string.read_failure_record_ledger_entry
        PersistedModelType.EXPENSE -> R.string.read_failure_record_expense
        PersistedModelType.CLIENT_PACKAGE -> R.string.read_failure_record_client_package
        PersistedModelType.PACKAGE_USAGE -> R.string.read_failure_record_package_usage
        PersistedModelType.SERVICE -> R.string.read_failure_record_service
        PersistedModelType.APPOINTMENT_SERVICE_LINE -> R.string.read_failure_record_appointment_service_line
        PersistedModelType.CALENDAR_BLOCK -> R.string.read_failure_record_calendar_block
        PersistedModelType.WORK_SCHEDULE -> R.string.read_failure_record_work_schedule
        PersistedModelType.WORK_SCHEDULE_VERSION -> R.string.read_failure_record_work_schedule_version
        PersistedModelType.WORK_SCHEDULE_INTERVAL -> R.string.read_failure_record_work_schedule_interval
        PersistedModelType.SCHEDULE_DAY_OVERRIDE -> R.string.read_failure_record_schedule_day_override
        PersistedModelType.SCHEDULE_DAY_OVERRIDE_INTERVAL -> R.string.read_failure_record_schedule_day_override_interval
        PersistedModelType.SYNC_OUTBOX_ENTRY -> R.string.read_failure_record_sync_outbox_entry
    }

/**
 * Likewise, every persisted enum field needs its own name string, or this property stops
 * compiling.
 */
val PersistedEnumField.nameRes: Int
    get() = when (this) {
        PersistedEnumField.APPOINTMENT_STATUS -> R.string.read_failure_field_appointment_status
        PersistedEnumField.CLIENT_LEDGER_ENTRY_KIND -> R.string.read_failure_field_ledger_entry_kind
        PersistedEnumField.CLIENT_PACKAGE_STATUS -> R.string.read_failure_field_client_package_status
        PersistedEnumField.SCHEDULE_WEEKDAY -> R.string.read_failure_field_schedule_weekday
        PersistedEnumField.SCHEDULE_DAY_OVERRIDE_KIND -> R.string.read_failure_field_schedule_day_override_kind
    }
