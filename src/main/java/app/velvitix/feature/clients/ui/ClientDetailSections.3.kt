package app.velvitix.feature.clients.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.clients.domain.ClientDetailProjection
import java.util.UUID

private val CLIENT_DETAIL_ROW_PADDING = PaddingValues(
    horizontal = VelvitixSpacing.large,
    vertical = VelvitixSpacing.medium,
)

@Composable
private fun ClientInformationContent(
    projection: ClientDetailProjection,
    formatter: ClientDetailFormatter,
    selectedSection: ClientDetailSection,
    onSectionSelected: (ClientDetailSection) -> Unit,
    modifier: Modifier,
) {
    val client = projection.client
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .testTag("client-detail-info-list"),
        contentPadding = CLIENT_DETAIL_CONTENT_PADDING,
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
    ) {
        // Fixed item keys let the lazy list keep its scroll position and item state across
        // recompositions.
        item(key = "info") {
            ClientDetailCard {
                // Both list variants start with the same section selector in their first card, so
                // it stays at the top whichever section is open.
                ClientDetailSectionSelector(selectedSection, onSectionSelected)
                ClientDetailDivider()
                ClientDetailValueRow(
                    label = stringResource(R.string.client_detail_name_label),
                    value = client.name,
                )
                ClientDetailDivider()
                ClientDetailValueRow(
                    label = stringResource(R.string.client_detail_phone_label),
                    value = client.phone ?: stringResource(R.string.client_detail_not_filled),
                )
                ClientDetailDivider()
                ClientDetailValueRow(
                    label = stringResource(R.string.client_detail_birthday_label),
                    value = client.birthday?.let(formatter::date)
                        ?: stringResource(R.string.client_detail_not_filled),
                )
                ClientDetailDivider()
                ClientDetailValueRow(
                    label = stringResource(R.string.client_detail_source_label),
                    value = client.source ?: stringResource(R.string.client_detail_not_filled),
                )
                ClientDetailDivider()
                // Placeholder styling depends only on null. An empty or blank string counts as
                // filled and is drawn as a real value.
                ClientDetailMultilineValue(
                    label = stringResource(R.string.client_detail_important_label),
                    value = client.importantInfo ?: stringResource(R.string.client_detail_not_filled),
                    isPlaceholder = client.importantInfo == null,
                )
                // The divider sits inside the let, so an active client gets no trailing divider
                // and no archive row.
                client.archivedAt?.let { archivedAt ->
                    ClientDetailDivider()
                    ClientDetailValueRow(
                        label = stringResource(R.string.client_detail_archive_label),
                        value = formatter.date(archivedAt),
                    )
                }
            }
        }
        item(key = "note-title") {
            ClientDetailSectionTitle(stringResource(R.string.client_detail_note_title))
        }
        item(key = "note") {
            ClientDetailCard {
                Text(
                    modifier = Modifier.padding(CLIENT_DETAIL_ROW_PADDING),
                    text = client.note ?: stringResource(R.string.client_detail_not_filled),
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (client.note == null) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                )
            }
        }
    }
}

@Composable
private fun ClientHistoryContent(
    projection: ClientDetailProjection,
    formatter: ClientDetailFormatter,
    selectedSection: ClientDetailSection,
    selectedHistorySection: ClientDetailHistorySection,
    interactionsEnabled: Boolean,
    onSectionSelected: (ClientDetailSection) -> Unit,
    onHistorySectionSelected: (ClientDetailHistorySection) -> Unit,
    onOpenAppointment: (UUID) -> Unit,
    onOpenLedgerEntry: (UUID) -> Unit,
    onOpenPackage: (UUID) -> Unit,
    modifier: Modifier,
) {
    // Packages can't stay selected once the feature is turned off.
    val resolvedHistorySection = if (
        selectedHistorySection == ClientDetailHistorySection.PACKAGES &&
        !projection.areClientPackagesEnabled
    ) {
        // This fallback only affects what is drawn. The caller's selection is never changed here,
        // so it stays PACKAGES and comes back if the feature is turned on again.
        ClientDetailHistorySection.APPOINTMENTS
    } else {
        selectedHistorySection
    }
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .testTag("client-detail-history-list"),
        contentPadding = CLIENT_DETAIL_CONTENT_PADDING,
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        item(key = "header") {
            ClientDetailCard {
                ClientDetailSectionSelector(selectedSection, onSectionSelected)
                ClientDetailDivider()
                // Gets the resolved section, so the highlighted tab is APPOINTMENTS while packages
                // are turned off, even though PACKAGES is still stored.
                ClientDetailHistorySelector(
                    selectedSection = resolvedHistorySection,
                    packagesEnabled = projection.areClientPackagesEnabled,
                    onSectionSelected = onHistorySectionSelected,
                )
            }
        }
        // Branches on the resolved section, not the raw selection, so the list and the highlighted
        // tab always agree. Only one branch is emitted per composition, which means the same UUID
        // showing up in appointments and ledger cannot clash as a lazy key.
        when (resolvedHistorySection) {
            ClientDetailHistorySection.APPOINTMENTS -> {
                if (projection.appointments.isEmpty()) {
                    item(key = "appointments-empty") {
                        ClientDetailEmptyCard(stringResource(R.string.client_detail_empty_appointments))
                    }
                } else {
                    // Keys are the row ids as strings. A duplicate id within one list would give
                    // two items the same key. The fixed keys "header" and "appointments-empty"
                    // cannot equal a UUID string.
                    items(
                        items = projection.appointments,
                        key = { appointment -> appointment.id.toString() },
                    ) { appointment ->
                        ClientDetailAppointmentRow(
                            item = appointment,
                            formatter = formatter,
                            interactionsEnabled = interactionsEnabled,
                            onClick = { onOpenAppointment(appointment.id) },
                        )
                    }
                }
            }

            ClientDetailHistorySection.LEDGER -> {
                if (projection.ledgerEntries.isEmpty()) {
                    item(key = "ledger-empty") {
                        ClientDetailEmptyCard(stringResource(R.string.client_detail_empty_ledger))
                    }
                } else {
                    items(
                        items = projection.ledgerEntries,
                        key = { entry -> entry.id.toString() },
                    ) { entry ->
                        ClientDetailLedgerRow(
                            item = entry,
                            formatter = formatter,
                            interactionsEnabled = interactionsEnabled,
                            onClick = { onOpenLedgerEntry(entry.id) },
                        )
                    }
                }
            }

            ClientDetailHistorySection.PACKAGES -> {
                if (projection.packageRows.isEmpty()) {
                    item(key = "packages-empty") {
                        ClientDetailEmptyCard(
                            stringResource(
                                if (projection.areClientPackagesEnabled) {
                                    R.string.client_detail_empty_packages
                                } else {
                                    R.string.clients_package_entry_unavailable
                                },
                            ),
                        )
                    }
                } else {
                    items(
                        items = projection.packageRows,
                        key = { packageRow -> packageRow.id.toString() },
                    ) { packageRow ->
                        ClientDetailPackageRow(
                            item = packageRow,
                            formatter = formatter,
                            interactionsEnabled = interactionsEnabled,
                            onClick = { onOpenPackage(packageRow.id) },
                        )
                    }
                }
            }
        }
    }
}
