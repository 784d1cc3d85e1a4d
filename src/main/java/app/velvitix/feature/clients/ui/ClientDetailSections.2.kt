package app.velvitix.feature.clients.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.clients.domain.ClientDetailProjection
import app.velvitix.feature.clients.domain.ClientPhoneTarget
import app.velvitix.feature.clients.domain.ClientSummaryAppointmentKind

/**
 * Shared by the archived notice so its text lines up with the other detail rows.
 */
private val CLIENT_DETAIL_ROW_PADDING = PaddingValues(
    horizontal = VelvitixSpacing.large,
    vertical = VelvitixSpacing.medium,
)

@Composable
private fun ColumnScope.Summary(
    projection: ClientDetailProjection,
    formatter: ClientDetailFormatter,
    selectedSection: ClientDetailSection,
    onSectionSelected: (ClientDetailSection) -> Unit,
    quickActionsEnabled: Boolean,
    onOpenAppointment: (String) -> Unit,
    onOpenPackage: (String) -> Unit,
) {
    ClientDetailSectionSelector(selectedSection, onSectionSelected)
    ClientDetailDivider()
    ClientDetailBalanceRow(projection.balance, formatter)
    // Each optional row draws its own leading divider, so skipped rows leave no doubled or
    // dangling dividers.
    projection.client.archivedAt?.let { archivedAt ->
        ClientDetailDivider()
        ClientDetailValueRow(
            label = stringResource(R.string.client_detail_archive_label),
            value = formatter.date(archivedAt),
        )
    }
    projection.client.importantInfo?.let { importantInfo ->
        ClientDetailDivider()
        ClientDetailMultilineValue(
            label = stringResource(R.string.client_detail_important_label),
            value = importantInfo,
            bold = true,
        )
    }
    ClientDetailDivider()
    val appointment = projection.summaryAppointment
    // The appointment row is always shown, with the empty placeholder when there is no current,
    // next or last appointment.
    if (appointment == null) {
        ClientDetailValueRow(
            label = stringResource(R.string.client_detail_appointment_label),
            value = stringResource(R.string.client_detail_empty_value),
        )
    } else {
        ClientDetailRichValueRow(
            label = stringResource(
                when (appointment.kind) {
                    ClientSummaryAppointmentKind.CURRENT -> R.string.client_detail_current_appointment
                    ClientSummaryAppointmentKind.NEXT -> R.string.client_detail_next_appointment
                    ClientSummaryAppointmentKind.LAST -> R.string.client_detail_last_appointment
                },
            ),
            value = formatter.date(appointment.appointment.startsAt),
            detail = formatter.time(appointment.appointment.startsAt),
            enabled = quickActionsEnabled,
            lines = 1,
            bold = true,
            onClick = remember(onOpenAppointment, appointment) {
                { onOpenAppointment(appointment.appointment.id) }
            },
        )
    }
    projection.regularAppointment?.let { summary ->
        ClientDetailDivider()
        ClientDetailRichValueRow(
            label = stringResource(R.string.client_detail_regular_appointment_title),
            value = clientRegularAppointmentValue(summary, formatter),
            detail = "",
            modifier = Modifier.testTag("client-regular-appointment-summary"),
            enabled = quickActionsEnabled,
            onClick = remember(onOpenAppointment, summary) {
                { onOpenAppointment(summary.nearestAppointment.id) }
            },
        )
    }
    // When packages are disabled, the whole package row and its divider are omitted. When they are
    // enabled but the client has none, the row still shows with the empty value.
    if (projection.areClientPackagesEnabled) {
        ClientDetailDivider()
        val block = projection.primaryPackage
        // A package can be present without a balance; that case shows the unavailable text instead
        // of remaining/total units.
        val balance = block?.balance
        if (block == null) {
            ClientDetailValueRow(
                label = stringResource(R.string.client_detail_package_label),
                value = stringResource(R.string.client_detail_empty_value),
            )
        } else {
            ClientDetailRichValueRow(
                label = stringResource(R.string.client_detail_package_label),
                value = block.clientPackage.title,
                detail = if (balance == null) {
                    stringResource(R.string.client_detail_balance_unavailable)
                } else {
                    stringResource(
                        R.string.client_detail_remaining_units,
                        balance.remainingUnits,
                        balance.totalUnits,
                    )
                },
                enabled = quickActionsEnabled,
                lines = 1,
                onClick = remember(onOpenPackage, block) {
                    { onOpenPackage(block.clientPackage.id) }
                },
            )
        }
    }
}

@Composable
private fun ColumnScope.SummaryQuickActions(
    phone: ClientPhoneTarget?,
    enabled: Boolean,
    onCallClient: (ClientPhoneTarget?) -> Unit,
    onMessageClient: (ClientPhoneTarget?) -> Unit,
    projection: ClientDetailProjection,
    onCreateAppointment: () -> Unit,
    onRecordPayment: () -> Unit,
    onAddPackage: () -> Unit,
    onStartRegularAppointmentExtension: (String) -> Unit,
) {
    // Call and message rows appear only when a phone target exists, even though both callbacks
    // accept null. They still appear for archived clients.
    if (phone != null) {
        ClientDetailActionRow(
            label = stringResource(R.string.client_detail_call_action),
            icon = R.drawable.ic_phone,
            enabled = enabled,
            onClick = remember(onCallClient, phone) {
                { onCallClient(phone) }
            },
        )
        ClientDetailDivider()
        ClientDetailActionRow(
            label = stringResource(R.string.client_detail_message_action),
            icon = R.drawable.ic_message,
            enabled = enabled,
            onClick = remember(onMessageClient, phone) {
                { onMessageClient(phone) }
            },
        )
        ClientDetailDivider()
    }
    // Archived clients get an explanatory line instead of the create, payment, package and
    // extension actions.
    if (projection.client.isArchived) {
        Text(
            stringResource(R.string.client_detail_archived_quick_actions),
            modifier = Modifier.padding(CLIENT_DETAIL_ROW_PADDING),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    } else {
        ClientDetailActionRow(
            label = stringResource(R.string.client_detail_new_appointment),
            icon = R.drawable.ic_calendar_badge_plus,
            enabled = enabled,
            onClick = onCreateAppointment,
        )
        ClientDetailDivider()
        ClientDetailActionRow(
            label = stringResource(R.string.client_detail_record_payment),
            icon = R.drawable.ic_payment,
            enabled = enabled,
            onClick = onRecordPayment,
        )
        if (projection.areClientPackagesEnabled) {
            ClientDetailDivider()
            ClientDetailActionRow(
                label = stringResource(R.string.client_detail_add_package),
                icon = R.drawable.ic_ticket,
                enabled = enabled,
                onClick = onAddPackage,
            )
        }
        // Extending the series starts from lastOpenAppointment, while the summary row above opens
        // nearestAppointment; the two ids can differ.
        projection.regularAppointment?.let { summary ->
            ClientDetailDivider()
            ClientDetailActionRow(
                label = stringResource(R.string.appointment_series_extend_action),
                icon = R.drawable.ic_calendar_badge_plus,
                enabled = enabled,
                modifier = Modifier.testTag("client-extend-series-button"),
                onClick = remember(onStartRegularAppointmentExtension, summary) {
                    { onStartRegularAppointmentExtension(summary.lastOpenAppointment.id) }
                },
            )
        }
    }
}
