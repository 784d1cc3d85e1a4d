package app.velvitix.feature.clients.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSegmentedControl
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.ledger.ClientLedgerDisplayItem
import app.velvitix.feature.clients.domain.ClientAppointmentHistoryItem
import app.velvitix.feature.clients.domain.ClientDetailProjection
import app.velvitix.feature.clients.domain.ClientHistoryMonthGroup
import app.velvitix.feature.clients.domain.ClientPackageDetail

/**
 * Shared by both selectors so the section and history controls line up.
 */
private val CLIENT_DETAIL_ROW_PADDING = PaddingValues(
    horizontal = VelvitixSpacing.large,
    vertical = VelvitixSpacing.medium,
)

// Fills the history list: the section selectors first, then the month-grouped rows of the chosen history section.
private fun historyListContent(
    section: ClientDetailHistorySection,
    projection: ClientDetailProjection,
    selectedSection: ClientDetailSection,
    onSectionSelected: (ClientDetailSection) -> Unit,
    onHistorySectionSelected: (ClientDetailHistorySection) -> Unit,
    formatter: ClientDetailFormatter,
    packagesEnabled: Boolean,
    onAppointmentAction: (AppointmentDetailAction) -> Unit,
    onLedgerAction: (LedgerItemDetailAction) -> Unit,
    onPackageAction: (ClientPackageDetailAction) -> Unit,
    lazyColumn: LazyListScope,
) {
    // This item is emitted before the when block for every history section, so the selectors
    // always sit at the top. Its key is fixed so it keeps its list identity when the section
    // changes.
    lazyColumn.item(key = "history-selectors") {
        ClientDetailCard {
            ClientDetailSectionSelector(
                selected = selectedSection,
                onSelected = onSectionSelected,
            )
            ClientDetailDivider()
            ClientHistorySectionSelector(
                selected = section,
                packagesEnabled = projection.areClientPackagesEnabled,
                onSelected = onHistorySectionSelected,
            )
        }
    }

    when (section) {
        ClientDetailHistorySection.APPOINTMENTS -> {
            // The section title is shown only when there are no entries. Otherwise the month
            // headers take its place.
            if (projection.appointmentHistoryGroups.isEmpty()) {
                lazyColumn.item(key = "empty-appointments-title") {
                    ClientDetailSectionHeader(stringResource(R.string.client_detail_history_appointments))
                }
                lazyColumn.item(key = "empty-appointments") {
                    ClientDetailCard {
                        Text(
                            text = stringResource(R.string.client_detail_appointments_empty),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            } else {
                // Groups render in the order the projection supplies them, each as a header item
                // followed by that month's rows.
                projection.appointmentHistoryGroups.forEach { group: ClientHistoryMonthGroup<ClientAppointmentHistoryItem> ->
                    lazyColumn.item(key = "appointment-month-${group.yearMonth}") {
                        ClientDetailSectionHeader(formatter.month(group.yearMonth))
                    }
                    // Lazy list keys must be unique across the whole list. Compose throws on a
                    // duplicate, so one appointment id may appear in only one month group.
                    lazyColumn.items(
                        items = group.items,
                        key = { item: ClientAppointmentHistoryItem -> "appointment-${item.appointment.id}" },
                    ) { item: ClientAppointmentHistoryItem ->
                        AppointmentHistoryItem(
                            item = item,
                            formatter = formatter,
                            projection = projection,
                            packagesEnabled = packagesEnabled,
                            onAction = onAppointmentAction,
                        )
                    }
                }
            }
        }

        ClientDetailHistorySection.LEDGER -> {
            if (projection.ledgerHistoryGroups.isEmpty()) {
                lazyColumn.item(key = "empty-ledger-title") {
                    ClientDetailSectionHeader(stringResource(R.string.client_detail_history_ledger))
                }
                lazyColumn.item(key = "empty-ledger") {
                    ClientDetailCard {
                        Text(
                            text = stringResource(R.string.client_detail_ledger_empty),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            } else {
                projection.ledgerHistoryGroups.forEach { group: ClientHistoryMonthGroup<ClientLedgerDisplayItem> ->
                    lazyColumn.item(key = "ledger-month-${group.yearMonth}") {
                        ClientDetailSectionHeader(formatter.month(group.yearMonth))
                    }
                    lazyColumn.items(
                        items = group.items,
                        key = { item: ClientLedgerDisplayItem -> "ledger-${item.stableKey}" },
                    ) { item: ClientLedgerDisplayItem ->
                        ClientLedgerRow(
                            item = item,
                            detail = projection.ledgerDetailsById[item.order.id],
                            formatter = formatter,
                            packagesEnabled = packagesEnabled,
                            onAction = onLedgerAction,
                        )
                    }
                }
            }
        }

        ClientDetailHistorySection.PACKAGES -> {
            // Unlike appointments and ledger, packages are not grouped by month, so the title is
            // always emitted, whether or not the list is empty.
            lazyColumn.item(key = "packages-title") {
                ClientDetailSectionHeader(stringResource(R.string.client_detail_history_packages))
            }
            if (projection.packages.isEmpty()) {
                lazyColumn.item(key = "empty-packages") {
                    ClientDetailCard {
                        Text(
                            text = stringResource(R.string.client_detail_packages_empty),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            } else {
                lazyColumn.items(
                    items = projection.packages,
                    key = { detail: ClientPackageDetail -> "package-${detail.clientPackage.id}" },
                ) { detail: ClientPackageDetail ->
                    ClientPackageCard(
                        detail = detail,
                        projection = projection,
                        formatter = formatter,
                        packagesEnabled = packagesEnabled,
                        onAction = onPackageAction,
                    )
                }
            }
        }
    }
}

@Composable
private fun ClientDetailSectionSelector(
    selected: ClientDetailSection,
    onSelected: (ClientDetailSection) -> Unit,
) {
    ClientDetailSegmentedSelector(
        values = ClientDetailSection.entries,
        selected = selected,
        label = { section ->
            stringResource(
                when (section) {
                    ClientDetailSection.SUMMARY -> R.string.client_detail_section_summary
                    ClientDetailSection.INFO -> R.string.client_detail_section_info
                    ClientDetailSection.HISTORY -> R.string.client_detail_section_history
                },
            )
        },
        onSelected = onSelected,
    )
}

@Composable
private fun ClientHistorySectionSelector(
    selected: ClientDetailHistorySection,
    packagesEnabled: Boolean,
    onSelected: (ClientDetailHistorySection) -> Unit,
) {
    // Keyed on packagesEnabled, so the filtered list is rebuilt only when the flag changes. When
    // the flag is false, PACKAGES is dropped and the list holds only APPOINTMENTS and LEDGER.
    val values = remember(packagesEnabled) {
        if (packagesEnabled) {
            ClientDetailHistorySection.entries
        } else {
            ClientDetailHistorySection.entries.filterNot { item ->
                item == ClientDetailHistorySection.PACKAGES
            }
        }
    }
    ClientDetailSegmentedSelector(
        values = values,
        selected = selected,
        label = { section ->
            stringResource(
                when (section) {
                    ClientDetailHistorySection.APPOINTMENTS -> R.string.client_detail_history_appointments
                    ClientDetailHistorySection.LEDGER -> R.string.client_detail_history_ledger
                    ClientDetailHistorySection.PACKAGES -> R.string.client_detail_history_packages
                },
            )
        },
        onSelected = onSelected,
    )
}

/**
 * The label is composable so that callers can resolve string resources inside it.
 */
@Composable
private fun <T> ClientDetailSegmentedSelector(
    values: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelected: (T) -> Unit,
) {
    VelvitixSegmentedControl(
        values = values,
        selected = selected,
        onSelected = onSelected,
        label = label,
        modifier = Modifier
            .fillMaxWidth()
            .padding(CLIENT_DETAIL_ROW_PADDING),
    )
}
