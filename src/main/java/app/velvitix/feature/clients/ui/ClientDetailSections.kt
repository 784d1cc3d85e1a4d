package app.velvitix.feature.clients.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixTheme
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.clients.domain.ClientDetailProjection
import app.velvitix.feature.clients.domain.ClientPhoneTarget
import java.util.Locale
import java.util.UUID

private const val CLIENT_DETAIL_LABEL_MAX_FRACTION = 0.5f

private const val DISABLED_CONTENT_ALPHA = 0.45f

private const val LARGE_FONT_SCALE = 1.5f

private const val SUMMARY_VALUE_MIN_SCALE = 0.85f

private val CLIENT_DETAIL_CONTENT_PADDING =
    PaddingValues(
        start = VelvitixSpacing.large,
        top = VelvitixSpacing.large,
        end = VelvitixSpacing.large,
        bottom = VelvitixSpacing.xxxLarge,
    )

private val CLIENT_DETAIL_ROW_PADDING =
    PaddingValues(
        horizontal = VelvitixSpacing.large,
        vertical = VelvitixSpacing.medium,
    )

private val ACTION_ICON_SIZE = 20.dp

/**
 * Dispatches rendering to the content owned by the selected section.
 */
@Composable
internal fun ClientDetailContent(
    projection: ClientDetailProjection,
    selectedSection: ClientDetailSection,
    selectedHistorySection: ClientDetailHistorySection,
    locale: Locale,
    is24Hour: Boolean,
    interactionsEnabled: Boolean,
    onSectionSelected: (ClientDetailSection) -> Unit,
    onHistorySectionSelected: (ClientDetailHistorySection) -> Unit,
    onCallClient: (ClientPhoneTarget) -> Unit,
    onMessageClient: (ClientPhoneTarget) -> Unit,
    onCreateAppointment: () -> Unit,
    onCreatePayment: () -> Unit,
    onCreatePackage: () -> Unit,
    onOpenAppointment: (UUID) -> Unit,
    onExtendSeries: (UUID) -> Unit,
    onOpenLedgerEntry: (UUID) -> Unit,
    onOpenPackage: (UUID) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The formatter is rebuilt only when the locale, the projection's zone or the 12/24-hour
    // choice changes. Any new input to ClientDetailFormatter must be added to these keys, or dates
    // will keep the old formatting.
    val formatter =
        remember(locale, projection.zoneId, is24Hour) {
            ClientDetailFormatter(
                locale = locale,
                zoneId = projection.zoneId,
                timeFormatter = systemTimeOfDayFormat(locale, is24Hour),
            )
        }

    // The when expression covers every ClientDetailSection. Adding an entry will not compile until
    // it gets a branch here.
    when (selectedSection) {
        ClientDetailSection.SUMMARY ->
            ClientSummaryContent(
                projection = projection,
                formatter = formatter,
                selectedSection = selectedSection,
                interactionsEnabled = interactionsEnabled,
                onSectionSelected = onSectionSelected,
                onCallClient = onCallClient,
                onMessageClient = onMessageClient,
                onCreateAppointment = onCreateAppointment,
                onCreatePayment = onCreatePayment,
                onCreatePackage = onCreatePackage,
                onOpenAppointment = onOpenAppointment,
                onExtendSeries = onExtendSeries,
                onOpenPackage = onOpenPackage,
                modifier = modifier,
            )
        ClientDetailSection.INFO ->
            ClientInformationContent(
                projection = projection,
                formatter = formatter,
                section = selectedSection,
                onSectionSelected = onSectionSelected,
                modifier = modifier,
            )
        ClientDetailSection.HISTORY ->
            ClientHistoryContent(
                projection = projection,
                formatter = formatter,
                section = selectedSection,
                selectedHistorySection = selectedHistorySection,
                interactionsEnabled = interactionsEnabled,
                onSectionSelected = onSectionSelected,
                onHistorySectionSelected = onHistorySectionSelected,
                onOpenAppointment = onOpenAppointment,
                onOpenLedgerEntry = onOpenLedgerEntry,
                onOpenPackage = onOpenPackage,
                modifier = modifier,
            )
    }
}

@Composable
private fun ClientSummaryContent(
    projection: ClientDetailProjection,
    formatter: ClientDetailFormatter,
    selectedSection: ClientDetailSection,
    interactionsEnabled: Boolean,
    onSectionSelected: (ClientDetailSection) -> Unit,
    onCallClient: (ClientPhoneTarget) -> Unit,
    onMessageClient: (ClientPhoneTarget) -> Unit,
    onCreateAppointment: () -> Unit,
    onCreatePayment: () -> Unit,
    onCreatePackage: () -> Unit,
    onOpenAppointment: (UUID) -> Unit,
    onExtendSeries: (UUID) -> Unit,
    onOpenPackage: (UUID) -> Unit,
    modifier: Modifier,
) {
    // Keyed on the raw phone value, so parsing reruns only when the phone changes. A null target
    // disables the call and message rows below.
    val phoneTarget = remember(projection.client.phone) { ClientPhoneTarget.from(projection.client.phone) }

    LazyColumn(
        modifier = modifier.fillMaxWidth().testTag("client-detail-summary-list"),
        contentPadding = CLIENT_DETAIL_CONTENT_PADDING,
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
    ) {
        // These fixed item keys let LazyColumn keep the state and scroll position of each item
        // across recompositions.
        item(key = "summary") {
            ClientDetailCard {
                val page = projection.summary
                Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium)) {
                    // selectedIndex and onSelected both map positions through
                    // ClientDetailSection.entries, so the labels must stay in the same order and
                    // count as the enum entries. A new entry needs a new label here, or the index
                    // and label stop matching.
                    SegmentedPicker(
                        modifier = Modifier.testTag("client-detail-sections"),
                        selectedIndex = ClientDetailSection.entries.indexOf(selectedSection),
                        onSelected = { index ->
                            onSectionSelected(ClientDetailSection.entries[index])
                        },
                        labels =
                            listOf(
                                "Сводка",
                                "Информация",
                                "История",
                            ),
                    )
                    // Facts and active work both fall back to the same summaryEmptyTitle
                    // placeholder when empty. Warnings and the next appointment have their own
                    // empty texts.
                    if (page.facts.isEmpty()) {
                        ClientPlaceholderRow(text = summaryEmptyTitle())
                    } else {
                        page.facts.forEach { value ->
                            ClientSummaryValueRow(
                                title = factTitle(value.kind),
                                value = factValue(value.kind, formatter),
                            )
                        }
                    }
                    // The restricted badge is shown whenever restricted facts exist, including
                    // when the visible facts list is empty.
                    if (page.hasRestrictedFacts) {
                        StatusBadge(summaryRestrictedMessage())
                    }

                    ClientDetailSectionTitle(title = summaryActiveWorkTitle())
                    if (page.activeWork.isEmpty()) {
                        ClientPlaceholderRow(text = summaryEmptyTitle())
                    } else {
                        // Active work rows open the linked package, not an appointment. Their
                        // details line uses the package kind, and their date comes from
                        // scheduledStart.
                        page.activeWork.forEach { item ->
                            ClientSummaryLinkRow(
                                title = activeWorkTitle(item.kind),
                                value = formatter.date(item.scheduledStart),
                                details = factValue(item.`package`.kind, formatter),
                                enabled = interactionsEnabled,
                                onClick = { onOpenPackage(item.`package`.id) },
                            )
                        }
                    }

                    ClientDetailSectionTitle(title = summaryWarningsTitle())
                    if (page.warnings.isEmpty()) {
                        ClientPlaceholderRow(text = summaryNoWarnings())
                    } else {
                        page.warnings.forEach { warning -> StatusBadge(summaryWarningMessage(warning.kind)) }
                    }

                    ClientDetailSectionTitle(title = summaryNextAppointmentTitle())
                    if (page.nextAppointment == null) {
                        ClientPlaceholderRow(text = summaryNoAppointment())
                    } else {
                        // Inside this lambda the name projection refers to the next appointment,
                        // not the outer ClientDetailProjection. summary, serviceTitle and
                        // appointmentId below all come from that appointment.
                        page.nextAppointment.let { projection ->
                            ClientSummaryLinkRow(
                                title = appointmentSubtitle(projection.summary),
                                value = appointmentDateTime(formatter, projection),
                                details = projection.summary.serviceTitle,
                                enabled = interactionsEnabled,
                                onClick = { onOpenAppointment(projection.summary.appointmentId) },
                            )
                        }
                    }
                }
            }
        }
        item(key = "quick-actions-title") {
            // The label style gets a fixed font scale of 1f instead of the current one.
            Text(
                text = quickActionsTitle(),
                modifier = Modifier.fillMaxWidth(),
                style = clientDetailLabelStyle(fontScale = 1f),
                color = VelvitixTheme.colors.secondaryText,
            )
        }
        item(key = "quick-actions") {
            ClientDetailCard {
                Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)) {
                    // The primary action always calls onCreateAppointment. Only its title, value
                    // and details depend on the projection.
                    ClientActionRow(
                        title = primaryActionTitle(projection),
                        value = primaryActionValue(projection),
                        details = primaryActionDetails(projection),
                        enabled = interactionsEnabled,
                        onClick = { onCreateAppointment() },
                    )
                    // Enabled needs both interactionsEnabled and a parsed phone target. The click
                    // still goes through let, so onCallClient never receives null.
                    ClientActionRow(
                        title = quickActionCall(),
                        value = quickActionContact(projection, phoneTarget),
                        details = callActionDetails(projection.client.phone),
                        enabled = interactionsEnabled && phoneTarget != null,
                        onClick = { phoneTarget?.let(onCallClient) },
                    )
                    // This row uses the same rule as the call row: no parsed phone target means
                    // disabled, and onMessageClient is never called with null.
                    ClientActionRow(
                        title = quickActionMessage(),
                        value = quickActionContact(projection, phoneTarget),
                        details = messageActionDetails(projection.client.phone),
                        enabled = interactionsEnabled && phoneTarget != null,
                        onClick = { phoneTarget?.let(onMessageClient) },
                    )
                    // receivableMinor is an amount in minor currency units. Formatting it for
                    // display is left to receivableValue and receivableDetails.
                    ClientActionRow(
                        title = addPaymentAction(),
                        value = receivableValue(projection.receivableMinor),
                        details = receivableDetails(projection.receivableMinor),
                        enabled = interactionsEnabled,
                        onClick = onCreatePayment,
                    )
                    // The package action has no value line, only details. It stays enabled
                    // whenever interactions are enabled.
                    ClientActionRow(
                        title = addPackageAction(),
                        value = null,
                        details = packageActionDetails(projection),
                        enabled = interactionsEnabled,
                        onClick = onCreatePackage,
                    )
                    // singleOrNull gives null for both zero and several series, so onExtendSeries
                    // receives an id only when exactly one editable series exists.
                    ClientActionRow(
                        title = quickExtendSeriesTitle(),
                        value = null,
                        details = quickExtendSeriesDetails(projection),
                        enabled = interactionsEnabled && projection.editableSeries.isNotEmpty(),
                        onClick = {
                            val singleSeries = projection.editableSeries.singleOrNull()
                            if (singleSeries != null) {
                                onExtendSeries(singleSeries.recurringSeriesId)
                            }
                        },
                    )
                }
            }
        }
    }
}
