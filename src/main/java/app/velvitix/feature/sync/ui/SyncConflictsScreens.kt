/*
 * Draws the sync conflict inbox and the page for a single conflict from the state flow of one
 * shared SyncConflictsPresenter, collected with lifecycle awareness. The inbox loads on entry and
 * lists server conflicts, which open their page by id, followed by locally rejected changes. The
 * detail page looks up its conflict in that same state and leaves when the conflict disappears
 * from a loaded inbox. Resolving takes two steps: an action asks the presenter for a resolution,
 * the state's pending resolution shows a confirmation, and confirming or dismissing goes back to
 * the presenter. Toasts carried in the state are shown once and then consumed, and the enums map
 * to string resources and toast styles at the end.
 */
package app.velvitix.feature.sync.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.core.designsystem.LocalVelvitixToast
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixFormActionRow
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormRowDivider
import app.velvitix.core.designsystem.VelvitixFormSectionLabel
import app.velvitix.core.designsystem.VelvitixFormValueRow
import app.velvitix.core.designsystem.VelvitixPrimaryButton
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToastStyle
import app.velvitix.core.sync.execution.SyncRejectedChangeSnapshot
import app.velvitix.core.sync.wire.SyncConflictResolution
import app.velvitix.core.sync.wire.SyncEntityType
import app.velvitix.core.sync.wire.SyncWireOpenConflict
import app.velvitix.core.sync.wire.SyncWireRecord
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.UUID

/**
 * The conflict inbox: server conflicts from edits that met on two devices, then the device's own
 * changes the server rejected (read-only; they clear when the record is edited again).
 */
@Composable
internal fun SyncConflictInboxDestination(
    presenter: SyncConflictsPresenter,
    onBack: () -> Unit,
    onOpenConflict: (UUID) -> Unit,
) {
    // Both destinations collect the same presenter flow, so a resolution made on the detail page
    // also updates the inbox.
    val state by presenter.conflictsState.collectAsStateWithLifecycle()
    // Keyed on the presenter, so load runs when this destination enters composition with a
    // presenter, not on every recomposition.
    LaunchedEffect(presenter) { presenter.load() }
    // The toast relay is present on both destinations, and each toast is consumed by whichever one
    // shows it first.
    SyncConflictsToastRelay(state.toast, presenter)
    SyncConflictsFrame(title = stringResource(R.string.sync_conflicts_title), onBack = onBack) {
        when (val screen = state.screen) {
            SyncConflictsScreenState.Loading -> item {
                ConflictsProgress(stringResource(R.string.sync_conflicts_loading))
            }
            SyncConflictsScreenState.RequiresLogin -> item {
                ConflictsUnavailable(
                    title = stringResource(R.string.sync_conflicts_requires_login_title),
                    message = stringResource(R.string.sync_conflicts_requires_login_message),
                    iconRes = R.drawable.ic_person_alert_circle,
                )
            }
            is SyncConflictsScreenState.Failed -> item {
                // The failure message comes from the same mapping as the toasts. Retry is offered
                // only when state.isAvailable is true, and it simply calls load again.
                Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.large)) {
                    ConflictsUnavailable(
                        title = stringResource(R.string.sync_conflicts_failed_title),
                        message = stringResource(messageText(screen.message)),
                        iconRes = R.drawable.ic_alert_circle,
                    )
                    if (state.isAvailable) {
                        VelvitixPrimaryButton(
                            title = stringResource(R.string.sync_conflicts_retry_action),
                            onClick = presenter::load,
                        )
                    }
                }
            }
            is SyncConflictsScreenState.Loaded -> {
                val conflicts = screen.snapshot.serverConflicts
                val rejections = screen.snapshot.localRejections
                // The empty message appears only when both lists are empty. Otherwise each
                // non-empty list gets its own header, rows and footer, with server conflicts
                // first.
                if (conflicts.isEmpty() && rejections.isEmpty()) {
                    item {
                        ConflictsUnavailable(
                            title = stringResource(R.string.sync_conflicts_empty_title),
                            message = stringResource(R.string.sync_conflicts_empty_message),
                            iconRes = R.drawable.ic_check_circle,
                        )
                    }
                }
                if (conflicts.isNotEmpty()) {
                    item { ConflictsSectionHeader(stringResource(R.string.sync_conflicts_server_header)) }
                    // Keyed by conflict id, so rows keep their identity when a resolved conflict
                    // drops out of the list.
                    items(conflicts, key = { it.id }) { conflict ->
                        ConflictRow(conflict, onClick = { onOpenConflict(conflict.id) })
                    }
                    item { ConflictsSectionFooter(stringResource(R.string.sync_conflicts_server_footer)) }
                }
                if (rejections.isNotEmpty()) {
                    item { ConflictsSectionHeader(stringResource(R.string.sync_conflicts_local_header)) }
                    // Rejection rows are not clickable; there is no detail page or resolution for
                    // a local rejection.
                    items(rejections, key = { it.id }) { rejection -> RejectionRow(rejection) }
                    item { ConflictsSectionFooter(stringResource(R.string.sync_conflicts_local_footer)) }
                }
            }
        }
    }
}

/** One server conflict: both versions, and the choice between keeping the saved one or acknowledging it. */
@Composable
internal fun SyncConflictDetailDestination(
    presenter: SyncConflictsPresenter,
    conflictId: UUID,
    onBack: () -> Unit,
) {
    val state by presenter.conflictsState.collectAsStateWithLifecycle()
    SyncConflictsToastRelay(state.toast, presenter)
    // Looked up by id in the shared state. It is null both while the inbox is still loading and
    // after the conflict has left a loaded inbox.
    val conflict = state.conflict(conflictId)
    // A conflict that is gone from the loaded inbox (resolved here or elsewhere) closes its page.
    LaunchedEffect(state.screen, conflict == null) {
        // A missing conflict closes the page only once the screen is Loaded. While loading or
        // after a failure, the page keeps showing the progress row instead of leaving.
        if (state.screen is SyncConflictsScreenState.Loaded && conflict == null) onBack()
    }
    SyncConflictsFrame(title = stringResource(R.string.sync_conflict_detail_title), onBack = onBack) {
        if (conflict == null) {
            item { ConflictsProgress(stringResource(R.string.sync_conflicts_loading)) }
            // Stops adding items, so no summary or actions are built without a conflict.
            return@SyncConflictsFrame
        }
        item { ConflictSummary(conflict) }
        // The winning version is shown before the losing one, and both use the same layout with
        // different headers.
        item { ConflictVersion(stringResource(R.string.sync_conflict_detail_winning_header), conflict.winning) }
        item { ConflictVersion(stringResource(R.string.sync_conflict_detail_losing_header), conflict.losing) }
        item { ConflictsSectionFooter(stringResource(R.string.sync_conflict_detail_snapshots_footer)) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)) {
                VelvitixFormSectionLabel(stringResource(R.string.sync_conflict_detail_resolution_header))
                VelvitixFormCard {
                    // Disabled while a resolution is running. The click does not resolve anything
                    // directly; the confirmation below is driven by state.pendingResolution.
                    VelvitixFormActionRow(
                        label = stringResource(R.string.sync_conflict_keep_winning_action),
                        onClick = { presenter.requestResolution(conflict.id, SyncConflictResolution.KEPT_WINNING) },
                        enabled = !state.isResolving,
                    )
                    VelvitixFormRowDivider()
                    VelvitixFormActionRow(
                        label = stringResource(R.string.sync_conflict_acknowledge_action),
                        onClick = { presenter.requestResolution(conflict.id, SyncConflictResolution.ACKNOWLEDGED) },
                        enabled = !state.isResolving,
                    )
                }
                ConflictsSectionFooter(stringResource(R.string.sync_conflict_resolution_footer))
            }
        }
        if (state.isResolving) {
            item { ConflictsProgress(stringResource(R.string.sync_conflict_resolving)) }
        }
    }
    // Any resolution other than KEPT_WINNING uses the acknowledge wording for the title, message
    // and action.
    state.pendingResolution?.let { pending ->
        val keep = pending.resolution == SyncConflictResolution.KEPT_WINNING
        // Confirm, cancel and outside dismissal all go back to the presenter; the dialog itself
        // keeps no open or closed flag.
        VelvitixConfirmationDialog(
            title = stringResource(
                if (keep) R.string.sync_conflict_confirm_keep_title else R.string.sync_conflict_confirm_acknowledge_title,
            ),
            message = stringResource(
                if (keep) R.string.sync_conflict_confirm_keep_message else R.string.sync_conflict_confirm_acknowledge_message,
            ),
            actions = listOf(
                VelvitixConfirmationDialogAction(
                    title = stringResource(
                        if (keep) R.string.sync_conflict_confirm_keep_action else R.string.sync_conflict_confirm_acknowledge_action,
                    ),
                    style = VelvitixConfirmationDialogActionStyle.PRIMARY,
                    onClick = presenter::confirmResolution,
                ),
                VelvitixConfirmationDialogAction(
                    title = stringResource(R.string.sync_source_dialog_dismiss),
                    style = VelvitixConfirmationDialogActionStyle.SECONDARY,
                    onClick = presenter::dismissResolutionDialog,
                ),
            ),
            onDismiss = presenter::dismissResolutionDialog,
        )
    }
}

/**
 * Shared frame for both destinations: a top bar above a LazyColumn, padded by safe-drawing insets
 * on every side. The content lambda runs in LazyListScope, so callers add items directly.
 */
@Composable
private fun SyncConflictsFrame(
    title: String,
    onBack: () -> Unit,
    content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        SyncTopBar(title = title, onBack = onBack)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = SyncContentPadding,
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            content = content,
        )
    }
}

@Composable
private fun SyncConflictsToastRelay(toast: SyncConflictsToast?, presenter: SyncConflictsPresenter) {
    val appToast = LocalVelvitixToast.current
    // Resolved during composition, because stringResource cannot be called inside the effect's
    // coroutine.
    val text = toast?.let { stringResource(messageText(it.message)) }
    // Keyed on the toast id, so each toast is shown once even across recompositions. consumeToast
    // then clears it from the state, and a null toast does nothing.
    LaunchedEffect(toast?.id) {
        val current = toast ?: return@LaunchedEffect
        appToast.show(text.orEmpty(), toastStyle(current.message))
        presenter.consumeToast(current.id)
    }
}

@Composable
private fun ConflictRow(conflict: SyncWireOpenConflict, onClick: () -> Unit) {
    // Used both as the subtitle prefix and as the title when the winning record has no title of
    // its own.
    val entity = stringResource(SyncConflictPresentation.entityTitleRes(conflict.entityType))
    VelvitixFormCard(modifier = Modifier.clickable(role = Role.Button, onClick = onClick)) {
        Column(
            modifier = Modifier.padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
        ) {
            // Uses the winning version's record title when there is one, and otherwise the entity
            // type name.
            Text(
                text = SyncConflictPresentation.recordTitle(conflict.winning) ?: entity,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = "$entity · ${stringResource(R.string.sync_conflicts_fields_prefix)} ${fieldList(conflict.fields)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun RejectionRow(rejection: SyncRejectedChangeSnapshot) {
    // The raw entity type may not parse; an unknown type shows the generic other-field label
    // instead of an entity title.
    val entityType = SyncEntityType.fromRawValue(rejection.entityTypeRawValue)
    VelvitixFormCard {
        Column(
            modifier = Modifier.padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
        ) {
            Text(
                text = entityType?.let { stringResource(SyncConflictPresentation.entityTitleRes(it)) }
                    ?: stringResource(R.string.sync_field_other),
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = rejection.message,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun ConflictSummary(conflict: SyncWireOpenConflict) {
    val entity = stringResource(SyncConflictPresentation.entityTitleRes(conflict.entityType))
    VelvitixFormCard {
        VelvitixFormValueRow(
            label = stringResource(R.string.sync_conflict_detail_type_label),
            value = SyncConflictPresentation.recordTitle(conflict.winning)?.let { "$entity: $it" } ?: entity,
        )
        VelvitixFormRowDivider()
        VelvitixFormValueRow(
            label = stringResource(R.string.sync_conflict_detail_fields_label),
            value = fieldList(conflict.fields),
        )
        VelvitixFormRowDivider()
        // Detection time is shown in the device's default time zone, formatted with the first
        // locale in the current configuration.
        VelvitixFormValueRow(
            label = stringResource(R.string.sync_conflict_detail_detected_label),
            value = DETECTED_FORMAT.withLocale(LocalConfiguration.current.locales[0])
                .format(conflict.detectedAt.atZone(ZoneId.systemDefault())),
        )
    }
}

@Composable
private fun ConflictVersion(header: String, record: SyncWireRecord) {
    Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)) {
        VelvitixFormSectionLabel(header)
        VelvitixFormCard {
            Column(
                modifier = Modifier.padding(VelvitixSpacing.large),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
            ) {
                Text(
                    text = SyncConflictPresentation.recordTitle(record)
                        ?: stringResource(SyncConflictPresentation.entityTitleRes(record.entityType)),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Each snapshot line is a plain label, a label with a count, or raw text shown as
                // it is.
                SyncConflictPresentation.snapshotLines(record).forEach { line ->
                    Text(
                        text = when (line) {
                            is SyncSnapshotLine.Label -> stringResource(line.textRes)
                            is SyncSnapshotLine.Counted -> stringResource(line.textRes, line.count)
                            is SyncSnapshotLine.Raw -> line.value
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Composable because it resolves string resources. distinct runs after the mapping, so raw fields
 * that share a title appear only once.
 */
@Composable
private fun fieldList(fields: List<String>): String =
    fields.map { stringResource(SyncConflictPresentation.fieldTitleRes(it)) }.distinct().joinToString(", ")

/**
 * Thin wrapper that keeps the conflict screens on the shared sync progress row.
 */
@Composable
internal fun ConflictsProgress(message: String) {
    SyncProgressRow(message)
}

/**
 * A centred icon, title and message used for the loading-failure, login-required and empty states.
 * The icon is decorative, so it has no content description.
 */
@Composable
internal fun ConflictsUnavailable(title: String, message: String, @DrawableRes iconRes: Int) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = VelvitixSpacing.xxLarge),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(text = title, style = MaterialTheme.typography.titleMedium)
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun ConflictsSectionHeader(text: String) {
    // Top padding separates a new section from the footer of the section above it.
    VelvitixFormSectionLabel(text, modifier = Modifier.padding(top = VelvitixSpacing.small))
}

@Composable
internal fun ConflictsSectionFooter(text: String) {
    SyncFooterText(text)
}

/**
 * An exhaustive when over the enum, so adding a message value fails compilation until it is given
 * a string.
 */
private fun messageText(message: SyncConflictsMessage): Int = when (message) {
    SyncConflictsMessage.LOAD_BUSY -> R.string.sync_conflicts_load_busy_feedback
    SyncConflictsMessage.ACTION_BUSY -> R.string.sync_conflict_busy_feedback
    SyncConflictsMessage.RESOLVED -> R.string.sync_conflict_resolved_feedback
    SyncConflictsMessage.RESOLVED_GONE -> R.string.sync_conflict_resolved_gone_feedback
    SyncConflictsMessage.RESOLVED_ALREADY -> R.string.sync_conflict_resolved_already_feedback
    SyncConflictsMessage.OFFLINE -> R.string.sync_conflicts_error_offline
    SyncConflictsMessage.SESSION_ENDED -> R.string.sync_conflicts_error_session_ended
    SyncConflictsMessage.SERVICE_UNAVAILABLE -> R.string.sync_conflicts_error_service_unavailable
    SyncConflictsMessage.CLIENT_OUTDATED -> R.string.sync_contract_error_client_outdated
    SyncConflictsMessage.SERVER_OUTDATED -> R.string.sync_contract_error_server_outdated
    SyncConflictsMessage.GENERIC_LOAD -> R.string.sync_conflicts_error_generic
    SyncConflictsMessage.VAULT_UNAVAILABLE -> R.string.sync_conflicts_error_vault
    SyncConflictsMessage.SESSION_CHANGED -> R.string.sync_conflicts_error_session_changed
    SyncConflictsMessage.GENERIC_ACTION -> R.string.sync_conflicts_error_action_generic
}

/**
 * Only RESOLVED gets the success style, and busy, gone and already-resolved messages are
 * informational. Every other value, including any new one, falls through else to the failure
 * style.
 */
private fun toastStyle(message: SyncConflictsMessage): VelvitixToastStyle = when (message) {
    SyncConflictsMessage.RESOLVED -> VelvitixToastStyle.SUCCESS
    SyncConflictsMessage.LOAD_BUSY,
    SyncConflictsMessage.ACTION_BUSY,
    SyncConflictsMessage.RESOLVED_GONE,
    SyncConflictsMessage.RESOLVED_ALREADY,
    -> VelvitixToastStyle.INFO
    else -> VelvitixToastStyle.FAILURE
}

/**
 * Medium date with short time. The locale is applied each time it is used, through withLocale.
 */
private val DETECTED_FORMAT: DateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
