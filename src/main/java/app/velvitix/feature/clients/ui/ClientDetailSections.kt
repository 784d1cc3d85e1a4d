/*
 * Renders the client detail screen as one of three scrollable lists (summary, information or
 * history), chosen by the selected section. ClientDetailContent builds one shared
 * ClientDetailFormatter from the locale, the projection's zone and the 24-hour flag. It hands that
 * formatter and the ClientDetailProjection to the section content, which lays rows into
 * ClientDetailCard surfaces separated by ClientDetailDivider. Clicks don't change state in this
 * file: each one is passed up through a callback parameter with an id or phone target, and the
 * selectors report a new choice through onSectionSelected or onHistorySectionSelected. The value
 * rows stack vertically once the font scale reaches 1.5.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormRowLine
import app.velvitix.core.designsystem.VelvitixSegmentedControl
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.core.domain.ledger.ClientLedgerBalance
import app.velvitix.core.domain.ledger.ClientLedgerBalanceState
import app.velvitix.core.domain.ledger.ClientLedgerDisplayItem
import app.velvitix.core.domain.scheduling.ClientRegularAppointmentSummary
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.appointments.ui.regularAppointmentSummaryValue
import app.velvitix.feature.clients.domain.ClientAppointmentHistoryItem
import app.velvitix.feature.clients.domain.ClientDetailProjection
import app.velvitix.feature.clients.domain.ClientHistoryMonthGroup
import app.velvitix.feature.clients.domain.ClientPackageDetail
import app.velvitix.feature.clients.domain.ClientPhoneTarget
import app.velvitix.feature.clients.domain.ClientSummaryAppointmentKind
import java.util.Locale
import java.util.UUID

/**
 * Passed as labelWeight to VelvitixFormRowLine in the side-by-side layout of both the plain and
 * the rich value rows, so the two kinds of row share one label weight.
 */
private const val CLIENT_DETAIL_LABEL_MAX_FRACTION = 0.5f

/**
 * Alpha applied to an action row's icon and label while it is disabled; enabled rows use full
 * alpha.
 */
private const val DISABLED_CONTENT_ALPHA = 0.45f

/**
 * Font scale at and above which the value rows stack the label over the value. For example, a
 * scale of 1.3 keeps one line, while 1.5 stacks.
 */
private const val LARGE_FONT_SCALE = 1.5f

/**
 * Lower bound for auto-sized primary values, as a fraction of the bodyLarge size. For example, a
 * 16sp body size gives a floor of 13.6sp.
 */
private const val SUMMARY_VALUE_MIN_SCALE = 0.85f

/**
 * Content padding shared by the summary, information and history lists, so switching sections
 * keeps the same insets.
 */
private val CLIENT_DETAIL_CONTENT_PADDING =
    PaddingValues(
        start = VelvitixSpacing.large,
        top = VelvitixSpacing.large,
        end = VelvitixSpacing.large,
        bottom = VelvitixSpacing.xxxLarge,
    )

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
    // Rebuilt only when the locale, the projection's zone or the 24-hour flag changes, so every
    // section formats dates, times, months and money with one instance across recompositions.
    val formatter =
        remember(locale, projection.zoneId, is24Hour) {
            ClientDetailFormatter(
                locale = locale,
                zoneId = projection.zoneId,
                timeOfDay = systemTimeOfDayFormat(locale, is24Hour),
            )
        }

    // Only one section's list is composed at a time. Switching section replaces the whole
    // LazyColumn, and each list carries its own test tag. The modifier goes only to the chosen
    // content.
    when (selectedSection) {
        // Summary is the only section that receives the call, message, create and extend
        // callbacks.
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
        // The information section shows fixed client fields and takes no click callbacks or
        // interaction flag.
        ClientDetailSection.INFO ->
            ClientInformationContent(
                projection = projection,
                formatter = formatter,
                selectedSection = selectedSection,
                onSectionSelected = onSectionSelected,
                modifier = modifier,
            )
        // History receives the raw history selection; ClientHistoryContent substitutes
        // appointments when packages are selected but disabled.
        ClientDetailSection.HISTORY ->
            ClientHistoryContent(
                projection = projection,
                formatter = formatter,
                selectedSection = selectedSection,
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

/**
 * Builds the summary list from two cards: the summary rows with the section selector on top, then
 * the quick actions after a header item. interactionsEnabled gates both the tappable summary rows
 * and every action row.
 */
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
    // hides the call and message rows below.
    val phoneTarget = remember(projection.client.phone) { ClientPhoneTarget.from(projection.client.phone) }

    // The fixed item keys keep each card's place and state stable when the list recomposes with a
    // new projection.
    LazyColumn(
        modifier = modifier.fillMaxWidth().testTag("client-detail-summary-list"),
        contentPadding = CLIENT_DETAIL_CONTENT_PADDING,
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
    ) {
        item(key = "summary") {
            ClientDetailCard {
                Summary(
                    projection = projection,
                    formatter = formatter,
                    selectedSection = selectedSection,
                    onSectionSelected = onSectionSelected,
                    quickActionsEnabled = interactionsEnabled,
                    onOpenAppointment = onOpenAppointment,
                    onOpenPackage = onOpenPackage,
                )
            }
        }
        // Header item whose content is the shared lambda from
        // ComposableSingletons_ClientDetailSectionsKt, placed between the summary card and the
        // quick actions card under its own key.
        item(key = "quick-actions-title", content = ComposableSingletons_ClientDetailSectionsKt.lambda_quick_actions_header_1)
        item(key = "quick-actions") {
            ClientDetailCard {
                // The rows are shown only with a parsed phone target, so the callbacks never
                // pass null on.
                SummaryQuickActions(
                    phone = phoneTarget,
                    enabled = interactionsEnabled,
                    onCallClient = { target -> target?.let(onCallClient) },
                    onMessageClient = { target -> target?.let(onMessageClient) },
                    projection = projection,
                    onCreateAppointment = onCreateAppointment,
                    onRecordPayment = onCreatePayment,
                    onAddPackage = onCreatePackage,
                    onStartRegularAppointmentExtension = onExtendSeries,
                )
            }
        }
    }
}

/**
 * Lays out the summary card in a fixed order: section selector, balance, optional archive date,
 * optional important info, the summary appointment, the optional regular appointment and, when
 * packages are enabled, the primary package. Each optional row brings its own divider in front, so
 * dividers only sit between rows that are actually present.
 */
@Composable
private fun ColumnScope.Summary(
    projection: ClientDetailProjection,
    formatter: ClientDetailFormatter,
    selectedSection: ClientDetailSection,
    onSectionSelected: (ClientDetailSection) -> Unit,
    quickActionsEnabled: Boolean,
    onOpenAppointment: (UUID) -> Unit,
    onOpenPackage: (UUID) -> Unit,
) {
    ClientDetailSectionSelector(selectedSection, onSectionSelected)
    ClientDetailDivider()
    ClientDetailBalanceRow(projection.balance, formatter)
    // When archivedAt is null, both this row and its divider are skipped; otherwise the archive
    // date sits right under the balance.
    projection.client.archivedAt?.let { archivedAt ->
        ClientDetailDivider()
        ClientDetailValueRow(
            label = stringResource(R.string.client_detail_archive_label),
            value = formatter.date(archivedAt),
        )
    }
    // Important info appears here only when present, with emphasis; the information section shows
    // a placeholder for it instead.
    projection.client.importantInfo?.let { importantInfo ->
        ClientDetailDivider()
        ClientDetailMultilineValue(
            label = stringResource(R.string.client_detail_important_label),
            value = importantInfo,
            emphasized = true,
        )
    }
    ClientDetailDivider()
    // summaryAppointment pairs an appointment with a kind. A null value shows the empty
    // placeholder row, which has no click action.
    val appointment = projection.summaryAppointment
    if (appointment == null) {
        ClientDetailValueRow(
            label = stringResource(R.string.client_detail_appointment_label),
            value = stringResource(R.string.client_detail_empty_value),
        )
    } else {
        // The kind only picks the label, and the date and time both come from the same startsAt,
        // with the date held to one line. The click lambda is remembered on the callback and the
        // appointment, so it is rebuilt only when either changes, and it opens
        // appointment.appointment.id.
        ClientDetailRichValueRow(
            label = stringResource(
                when (appointment.kind) {
                    ClientSummaryAppointmentKind.CURRENT -> R.string.client_detail_current_appointment
                    ClientSummaryAppointmentKind.NEXT -> R.string.client_detail_next_appointment
                    ClientSummaryAppointmentKind.LAST -> R.string.client_detail_last_appointment
                },
            ),
            primaryValue = formatter.date(appointment.appointment.startsAt),
            secondaryValue = formatter.time(appointment.appointment.startsAt),
            enabled = quickActionsEnabled,
            primaryMaxLines = 1,
            onClick = remember(onOpenAppointment, appointment) {
                { onOpenAppointment(appointment.appointment.id) }
            },
        )
    }
    // This row opens summary.nearestAppointment, whereas the extend action in the quick actions
    // uses summary.lastOpenAppointment. Its secondary value is empty, so only the label and the
    // text from clientRegularAppointmentValue carry content.
    projection.regularAppointment?.let { summary ->
        ClientDetailDivider()
        ClientDetailRichValueRow(
            label = stringResource(R.string.client_detail_regular_appointment_title),
            primaryValue = clientRegularAppointmentValue(summary, formatter),
            secondaryValue = "",
            modifier = Modifier.testTag("client-regular-appointment-summary"),
            enabled = quickActionsEnabled,
            onClick = remember(onOpenAppointment, summary) {
                { onOpenAppointment(summary.nearestAppointment.id) }
            },
        )
    }
    // When client packages are disabled, the whole package row is absent, divider included.
    if (projection.areClientPackagesEnabled) {
        ClientDetailDivider()
        val block = projection.primaryPackage
        // A primary package can exist without a balance; that case shows the unavailable text
        // under the package title instead of unit counts.
        val balance = block?.balance
        if (block == null) {
            ClientDetailValueRow(
                label = stringResource(R.string.client_detail_package_label),
                value = stringResource(R.string.client_detail_empty_value),
            )
        } else {
            // Tapping opens the package by clientPackage.id. The lambda is remembered on the
            // callback and the block, so it is rebuilt only when either changes.
            ClientDetailRichValueRow(
                label = stringResource(R.string.client_detail_package_label),
                primaryValue = block.clientPackage.title,
                secondaryValue = if (balance == null) {
                    stringResource(R.string.client_detail_balance_unavailable)
                } else {
                    // Filled with remaining units first, then total units. For example,
                    // remainingUnits 3 and totalUnits 10 are passed in that order.
                    stringResource(
                        R.string.client_detail_remaining_units,
                        balance.remainingUnits,
                        balance.totalUnits,
                    )
                },
                enabled = quickActionsEnabled,
                primaryMaxLines = 1,
                onClick = remember(onOpenPackage, block) {
                    { onOpenPackage(block.clientPackage.id) }
                },
            )
        }
    }
}

/**
 * Builds the quick action rows. Call and message come first when a phone target exists. An
 * archived client gets only an explanatory text in place of the create and extend actions.
 * Otherwise new appointment and record payment always show, add package shows when packages are
 * enabled, and extend series shows when a regular appointment exists.
 */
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
    onStartRegularAppointmentExtension: (UUID) -> Unit,
) {
    if (phone != null) {
        ClientDetailActionRow(
            label = stringResource(R.string.client_detail_call_action),
            iconRes = R.drawable.ic_phone,
            enabled = enabled,
            onClick = remember(onCallClient, phone) {
                { onCallClient(phone) }
            },
        )
        ClientDetailDivider()
        ClientDetailActionRow(
            label = stringResource(R.string.client_detail_message_action),
            iconRes = R.drawable.ic_message,
            enabled = enabled,
            onClick = remember(onMessageClient, phone) {
                { onMessageClient(phone) }
            },
        )
        // This divider after the message row separates it from whatever follows, whether the
        // archived text or the new appointment row.
        ClientDetailDivider()
    }
    // Archiving hides every create and extend action even with interactions enabled, while the
    // call and message rows above still show.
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
            iconRes = R.drawable.ic_calendar_badge_plus,
            enabled = enabled,
            onClick = onCreateAppointment,
        )
        ClientDetailDivider()
        ClientDetailActionRow(
            label = stringResource(R.string.client_detail_record_payment),
            iconRes = R.drawable.ic_payment,
            enabled = enabled,
            onClick = onRecordPayment,
        )
        if (projection.areClientPackagesEnabled) {
            ClientDetailDivider()
            ClientDetailActionRow(
                label = stringResource(R.string.client_detail_add_package),
                iconRes = R.drawable.ic_ticket,
                enabled = enabled,
                onClick = onAddPackage,
            )
        }
        // Extension starts from the series' last open appointment, not from the nearest
        // appointment that the summary row opens.
        projection.regularAppointment?.let { summary ->
            ClientDetailDivider()
            ClientDetailActionRow(
                label = stringResource(R.string.appointment_series_extend_action),
                iconRes = R.drawable.ic_calendar_badge_plus,
                enabled = enabled,
                modifier = Modifier.testTag("client-extend-series-button"),
                onClick = remember(onStartRegularAppointmentExtension, summary) {
                    { onStartRegularAppointmentExtension(summary.lastOpenAppointment.id) }
                },
            )
        }
    }
}

/**
 * Builds the information list: one card with the selector and the client fields, then a note
 * header and a note card. Each optional field except the archive date falls back to the not-filled
 * text, so those rows always appear; the archive row is skipped when archivedAt is null.
 */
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
        item(key = "info") {
            ClientDetailCard {
                ClientDetailSectionSelector(selectedSection, onSectionSelected)
                ClientDetailDivider()
                ClientDetailValueRow(
                    label = stringResource(R.string.client_detail_name_label),
                    value = client.name,
                )
                ClientDetailDivider()
                // A missing phone shows the not-filled text here. This section builds no call or
                // message action from the phone.
                ClientDetailValueRow(
                    label = stringResource(R.string.client_detail_phone_label),
                    value = client.phone ?: stringResource(R.string.client_detail_not_filled),
                )
                ClientDetailDivider()
                // The birthday goes through formatter.date only when present; a null birthday goes
                // straight to the placeholder.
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
                // isPlaceholder dims the not-filled text to the variant color, keeping it visually
                // apart from real important info.
                ClientDetailMultilineValue(
                    label = stringResource(R.string.client_detail_important_label),
                    value = client.importantInfo ?: stringResource(R.string.client_detail_not_filled),
                    isPlaceholder = client.importantInfo == null,
                )
                client.archivedAt?.let { archivedAt ->
                    ClientDetailDivider()
                    ClientDetailValueRow(
                        label = stringResource(R.string.client_detail_archive_label),
                        value = formatter.date(archivedAt),
                    )
                }
            }
        }
        // Header item whose content is the shared lambda from
        // ComposableSingletons_ClientDetailSectionsKt, keyed apart from the note card that
        // follows.
        item(key = "note-title", content = ComposableSingletons_ClientDetailSectionsKt.lambda_note_label_header_2)
        item(key = "note") {
            ClientDetailCard {
                // The note card uses the dimmed variant color for the not-filled placeholder and
                // the regular onSurface color for a real note.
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

/**
 * Builds the history list with smaller spacing between items than the other sections, and leaves
 * item creation to historyListContent through the list's scope.
 */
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
        // For example, PACKAGES selected while areClientPackagesEnabled is false renders
        // APPOINTMENTS. The stored selection itself is not changed, since no callback is called
        // here.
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
        // this is the LazyListScope, passed explicitly because historyListContent is a plain
        // non-composable function that only adds items.
        historyListContent(
            section = resolvedHistorySection,
            projection = projection,
            selectedSection = selectedSection,
            onSectionSelected = onSectionSelected,
            onHistorySectionSelected = onHistorySectionSelected,
            formatter = formatter,
            interactionsEnabled = interactionsEnabled,
            onOpenAppointment = onOpenAppointment,
            onOpenLedgerEntry = onOpenLedgerEntry,
            onOpenPackage = onOpenPackage,
            lazyColumn = this,
        )
    }
}

// Fills the history list: the section selectors first, then the month-grouped rows of the chosen history section.
private fun historyListContent(
    section: ClientDetailHistorySection,
    projection: ClientDetailProjection,
    selectedSection: ClientDetailSection,
    onSectionSelected: (ClientDetailSection) -> Unit,
    onHistorySectionSelected: (ClientDetailHistorySection) -> Unit,
    formatter: ClientDetailFormatter,
    interactionsEnabled: Boolean,
    onOpenAppointment: (UUID) -> Unit,
    onOpenLedgerEntry: (UUID) -> Unit,
    onOpenPackage: (UUID) -> Unit,
    lazyColumn: LazyListScope,
) {
    // Both selectors share one card at the top. The history selector gets the resolved section, so
    // its highlighted option is always among the values it lists.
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

    // Appointments and ledger add a header only in the empty case, because otherwise each month
    // group brings its own header. Packages always get a single header and are not grouped by
    // month.
    when (section) {
        ClientDetailHistorySection.APPOINTMENTS -> {
            if (projection.appointmentHistoryGroups.isEmpty()) {
                lazyColumn.item(key = "empty-appointments-title") {
                    ClientDetailSectionHeader(stringResource(R.string.client_detail_history_appointments))
                }
                lazyColumn.item(key = "empty-appointments") {
                    ClientDetailCard {
                        Text(
                            text = stringResource(R.string.client_detail_empty_appointments),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            } else {
                // Each month adds a header item keyed by yearMonth, then its rows. LazyColumn
                // throws on a repeated key, so each yearMonth may appear only once in the groups.
                projection.appointmentHistoryGroups.forEach { group: ClientHistoryMonthGroup<ClientAppointmentHistoryItem> ->
                    lazyColumn.item(key = "appointment-month-${group.yearMonth}") {
                        ClientDetailSectionHeader(formatter.month(group.yearMonth))
                    }
                    // appointmentHistoryItemContent adds the group's rows to the same scope,
                    // directly after the month header.
                    lazyColumn.appointmentHistoryItemContent(
                        items = group.items,
                        formatter = formatter,
                        projection = projection,
                        interactionsEnabled = interactionsEnabled,
                        onOpenAppointment = onOpenAppointment,
                    )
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
                            text = stringResource(R.string.client_detail_empty_ledger),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            } else {
                // Same month grouping as appointments, with ledger-prefixed keys and the rows
                // added by ledgerHistoryItemContent.
                projection.ledgerHistoryGroups.forEach { group: ClientHistoryMonthGroup<ClientLedgerDisplayItem> ->
                    lazyColumn.item(key = "ledger-month-${group.yearMonth}") {
                        ClientDetailSectionHeader(formatter.month(group.yearMonth))
                    }
                    lazyColumn.ledgerHistoryItemContent(
                        items = group.items,
                        projection = projection,
                        formatter = formatter,
                        interactionsEnabled = interactionsEnabled,
                        onOpenLedgerEntry = onOpenLedgerEntry,
                    )
                }
            }
        }

        ClientDetailHistorySection.PACKAGES -> {
            lazyColumn.item(key = "packages-title") {
                ClientDetailSectionHeader(stringResource(R.string.client_detail_history_packages))
            }
            // An empty package list shows only the header and a message card.
            if (projection.packages.isEmpty()) {
                lazyColumn.item(key = "empty-packages") {
                    ClientDetailCard {
                        Text(
                            text = stringResource(R.string.client_detail_empty_packages),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            } else {
                // Each package gets its own card, keyed by its id so rows keep their state as the
                // list changes. Two details sharing an id would repeat a key.
                lazyColumn.items(
                    items = projection.packages,
                    key = { detail: ClientPackageDetail -> "package-${detail.clientPackage.id}" },
                ) { detail: ClientPackageDetail ->
                    ClientDetailCard {
                        // The click action is remembered per package and callback;
                        // PackageRowOpenAction is built from both and rebuilt only when either
                        // changes.
                        ClientDetailPackageRow(
                            detail = detail,
                            clientName = projection.client.name,
                            formatter = formatter,
                            enabled = interactionsEnabled,
                            onClick = remember(onOpenPackage, detail) { PackageRowOpenAction(onOpenPackage, detail) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Segmented selector for the top-level sections. It lists every ClientDetailSection entry in
 * declaration order, each with its string label.
 */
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

/**
 * Builds the history tabs. Without packages, the list drops PACKAGES and keeps the other entries
 * in declaration order. The list is remembered on packagesEnabled, so it is recomputed only when
 * the flag flips.
 */
@Composable
private fun ClientHistorySectionSelector(
    selected: ClientDetailHistorySection,
    packagesEnabled: Boolean,
    onSelected: (ClientDetailHistorySection) -> Unit,
) {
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
 * Generic bridge to VelvitixSegmentedControl that adds full width and row padding. label is
 * composable so that it can read string resources.
 */
@Composable
private fun <T> ClientDetailSegmentedSelector(
    values: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelected: (T) -> Unit,
) {
    VelvitixSegmentedControl(
        options = values,
        selected = selected,
        onSelect = onSelected,
        label = label,
        modifier = Modifier
            .fillMaxWidth()
            .padding(CLIENT_DETAIL_ROW_PADDING),
    )
}

/**
 * Padding used by the rows, the selectors and the single texts inside the cards; it is internal,
 * so other code in the module can match it.
 */
internal val CLIENT_DETAIL_ROW_PADDING = PaddingValues(
    horizontal = VelvitixSpacing.large,
    vertical = VelvitixSpacing.medium
)

/**
 * A missing balance shows a plain value row and returns early. Otherwise the amount goes through
 * formatter.money from minor units, and the state picks both the caption and the amount's color:
 * error container text for debt, success for prepayment and the variant color when settled.
 */
@Composable
private fun ClientDetailBalanceRow(
    balance: ClientLedgerBalance?,
    formatter: ClientDetailFormatter
) {
    if (balance == null) {
        ClientDetailValueRow(
            label = stringResource(R.string.client_detail_balance),
            value = stringResource(R.string.client_detail_balance_unavailable)
        )
        return
    }
    ClientDetailRichValueRow(
        label = stringResource(R.string.client_detail_balance),
        primaryValue = formatter.money(balance.balanceMinor),
        secondaryValue = stringResource(
            when (balance.state) {
                ClientLedgerBalanceState.DEBT -> R.string.client_detail_balance_debt
                ClientLedgerBalanceState.PREPAYMENT -> R.string.client_detail_balance_prepayment
                ClientLedgerBalanceState.SETTLED -> R.string.client_detail_balance_settled
            }
        ),
        primaryColor = when (balance.state) {
            ClientLedgerBalanceState.DEBT -> MaterialTheme.colorScheme.onErrorContainer
            ClientLedgerBalanceState.PREPAYMENT -> MaterialTheme.velvitixStatusColors.success.onContainer
            ClientLedgerBalanceState.SETTLED -> MaterialTheme.colorScheme.onSurfaceVariant
        }
    )
}

/**
 * Plain label and value row. At a font scale of 1.5 or more, both texts stack in a column; below
 * that, VelvitixFormRowLine places them side by side with the value aligned to the end.
 */
@Composable
internal fun ClientDetailValueRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    val rowModifier = modifier
        .fillMaxWidth()
        .padding(CLIENT_DETAIL_ROW_PADDING)
    // At large font scales the label is stacked above the value instead of sharing one line.
    if (LocalDensity.current.fontScale >= LARGE_FONT_SCALE) {
        Column(
            modifier = rowModifier,
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)
        ) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            Text(
                value,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        // Ends the stacked branch so the side-by-side layout is not emitted as well.
        return
    }
    VelvitixFormRowLine(
        modifier = rowModifier,
        label = { Text(label, style = MaterialTheme.typography.bodyLarge) },
        value = {
            Text(
                value,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.End
            )
        },
        labelWeight = CLIENT_DETAIL_LABEL_MAX_FRACTION
    )
}

/**
 * Label row with a primary value over a secondary caption, optionally clickable. enabled defaults
 * to false, so a row responds to taps only when the caller passes both onClick and enabled = true.
 * The primary value is cut to primaryMaxLines with an ellipsis, and it auto-sizes when
 * primaryShrinksToFit is set.
 */
@Composable
fun ClientDetailRichValueRow(
    label: String,
    primaryValue: String,
    secondaryValue: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    onClick: (() -> Unit)? = null,
    primaryColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    primaryMaxLines: Int = Int.MAX_VALUE,
    primaryShrinksToFit: Boolean = false
) {
    // Without onClick, no clickable modifier is added, so value-only rows such as the balance
    // carry no button role.
    val clickableModifier = if (onClick != null) {
        Modifier.clickable(
            enabled = enabled,
            role = Role.Button,
            onClick = onClick
        )
    } else Modifier
    // clickable sits before padding, so the padded area belongs to the touch target and its press
    // indication.
    val rowModifier = modifier
        .fillMaxWidth()
        .then(clickableModifier)
        .padding(CLIENT_DETAIL_ROW_PADDING)
    // At a scale of 1.5 or more, all three texts stack start-aligned; below it, the two values
    // form an end-aligned column beside the label.
    val fontScale = LocalDensity.current.fontScale
    // At large font scales the label and values are stacked vertically instead of side by side.
    if (fontScale >= LARGE_FONT_SCALE) {
        Column(
            modifier = rowModifier,
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
            horizontalAlignment = Alignment.Start
        ) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            ClientDetailPrimaryValue(primaryValue, primaryColor, primaryMaxLines, primaryShrinksToFit, TextAlign.Start)
            Text(
                text = secondaryValue,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        return
    }

    VelvitixFormRowLine(
        label = {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge
            )
        },
        value = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                ClientDetailPrimaryValue(primaryValue, primaryColor, primaryMaxLines, primaryShrinksToFit, TextAlign.End)
                Text(
                    text = secondaryValue,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        modifier = rowModifier,
        labelWeight = CLIENT_DETAIL_LABEL_MAX_FRACTION
    )
}

/**
 * Size of the icon in each quick action row.
 */
private val ACTION_ICON_SIZE = 20.dp
/**
 * Draws the primary value in bodyLarge with medium weight. With shrinksToFit the size steps down
 * before the ellipsis applies; otherwise autoSize is null and the font stays at bodyLarge, so text
 * past maxLines is simply ellipsized.
 */
@Composable
private fun ClientDetailPrimaryValue(
        value: String,
        color: Color,
        maxLines: Int,
        shrinksToFit: Boolean,
        textAlign: TextAlign,
        ) {
    val baseline = MaterialTheme.typography.bodyLarge
    // Lets the text shrink down to 85% of the body size before it gets ellipsized.
    val autoSize =
            if (shrinksToFit) {
                TextAutoSize.StepBased(
                        minFontSize = baseline.fontSize * SUMMARY_VALUE_MIN_SCALE,
                        maxFontSize = baseline.fontSize,
                )
        } else {
                null
        }

    Text(
            text = value,
            style = baseline,
            color = color,
            autoSize = autoSize,
            textAlign = textAlign,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            fontWeight = FontWeight.Medium,
    )
}

/**
 * Label above a full-width value, for text that may run over several lines. emphasized switches
 * the value to medium weight and isPlaceholder switches it to the variant color; the two flags are
 * independent.
 */
@Composable
private fun ClientDetailMultilineValue(
        label: String,
        value: String,
        emphasized: Boolean = false,
        isPlaceholder: Boolean = false,
        ) {
    Column(
            modifier = Modifier
                    .fillMaxWidth()
                    .padding(CLIENT_DETAIL_ROW_PADDING),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            horizontalAlignment = Alignment.Start,
    ) {
        Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
                text = value,
                style = MaterialTheme.typography.bodyLarge,
                color =
                        if (isPlaceholder) {
                            MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                            MaterialTheme.colorScheme.onSurface
                    },
                fontWeight = if (emphasized) FontWeight.Medium else FontWeight.Normal,
        )
    }
}

/**
 * Tappable icon-and-label row in the info status color. A disabled row keeps its place but fades
 * to 45% alpha and ignores taps.
 */
@Composable
private fun ClientDetailActionRow(
        label: String,
        iconRes: Int,
        enabled: Boolean,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        ) {
    val infoRole = MaterialTheme.velvitixStatusColors.info
    val contentColor = infoRole.onContainer.copy(alpha = if (enabled) 1f else DISABLED_CONTENT_ALPHA)

    Row(
            modifier = modifier
                    .fillMaxWidth()
                    .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                    .padding(CLIENT_DETAIL_ROW_PADDING),
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description; the label text next to it names the action.
        Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(ACTION_ICON_SIZE),
                tint = contentColor,
        )
        Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                color = contentColor,
                fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Full-width, medium-shaped surface whose content runs inside a Column, so callers place rows and
 * dividers in a ColumnScope.
 */
@Composable
fun ClientDetailCard(
        modifier: Modifier = Modifier,
        content: @Composable ColumnScope.() -> Unit,
        ) {
    Surface(
            modifier = modifier
                    .fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
    ) {
        Column {
            content()
        }
    }
}

/**
 * Dimmed, padded message inside a card, for a history list with nothing to show.
 */
@Composable
internal fun ClientDetailEmptyHistory(message: String) {
    ClientDetailCard {
        Text(
            text = message,
            modifier = Modifier.padding(CLIENT_DETAIL_ROW_PADDING),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Header marked as a heading in semantics. It has side and top padding but none at the bottom, so
 * the gap below comes from the list spacing.
 */
@Composable
internal fun ClientDetailSectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = VelvitixSpacing.large, top = VelvitixSpacing.small, end = VelvitixSpacing.large)
            .semantics { heading() },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Divider inset only at the start, so it runs to the card's end edge.
 */
@Composable
private fun ClientDetailDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = VelvitixSpacing.large),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/**
 * Formats lastStartsAt with the short day-and-month format, then passes it with the summary to
 * regularAppointmentSummaryValue, which builds the row text.
 */
@Composable
private fun clientRegularAppointmentValue(
    summary: ClientRegularAppointmentSummary,
    formatter: ClientDetailFormatter,
): String = regularAppointmentSummaryValue(
    summary,
    formatter.shortDayAndMonth(summary.lastStartsAt),
)
