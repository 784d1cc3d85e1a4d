/*
 * Renders the full-screen client detail view from caller-supplied load state and action state, and
 * reports every user intent back through callbacks. The loaded projection, if any, decides the
 * body: content with an optional stale-status strip, a full-screen failure or not-found message,
 * or a loading spinner. A top bar with a back button, a centred title and an overflow menu sits
 * above the body, and a blocking progress dialog covers the screen while an archive, restore or
 * refresh wait is in progress. The only state held here is the overflow menu's expanded flag;
 * everything else comes from the parameters on each recomposition.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixMenuAction
import app.velvitix.core.designsystem.VelvitixMenuAnchor
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.presentation.failure.message
import app.velvitix.feature.clients.domain.ClientPhoneTarget

import java.util.Locale
import java.util.UUID

/**
 * Minimum height of the top bar row; it can grow taller, for example with large font scales,
 * because it is applied through heightIn rather than height.
 */
private val TOP_BAR_HEIGHT = 56.dp

/**
 * Minimum height given to the stale-status retry button, so the button stays comfortably tappable
 * inside the compact strip.
 */
private val MIN_TOUCH_TARGET = 48.dp

// Horizontal inset that keeps the centered title clear of the back button and the action menu.
private val TOP_BAR_TITLE_PADDING = 56.dp

/**
 * Upper bound on the content column's width. The outer Box aligns to TopCenter, so on a wide
 * window the column stays at most this wide and is centred, while the background still spans the
 * full width.
 */
private val CLIENT_DETAIL_MAX_WIDTH = 840.dp

/**
 * Full-screen client detail surface. Content, selection and action state are supplied by the
 * caller and user intents are reported through the callbacks; only the action menu's expanded
 * flag is kept locally.
 */
@Composable
internal fun ClientDetailScreen(
    state: ClientDetailUiState,
    actionState: ClientDetailActionUiState,
    selectedSection: ClientDetailSection,
    selectedHistorySection: ClientDetailHistorySection,
    locale: Locale,
    is24Hour: Boolean,
    onSectionSelected: (ClientDetailSection) -> Unit,
    onHistorySectionSelected: (ClientDetailHistorySection) -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onEditClient: () -> Unit,
    onRequestArchive: () -> Unit,
    onRestoreClient: () -> Unit,
    onCallClient: (ClientPhoneTarget) -> Unit,
    onMessageClient: (ClientPhoneTarget) -> Unit,
    onCreateAppointment: () -> Unit,
    onCreatePayment: () -> Unit,
    onCreatePackage: () -> Unit,
    onOpenAppointment: (UUID) -> Unit,
    onExtendSeries: (UUID) -> Unit,
    onOpenLedgerEntry: (UUID) -> Unit,
    onOpenPackage: (UUID) -> Unit,
    onDismissArchiveConfirmation: () -> Unit,
    onConfirmArchive: () -> Unit,
    onDismissMutationFailure: () -> Unit,
    onRetryAfterMutation: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A non-null projection means content is available, and that takes priority over the Failed or
    // other state flags in the branch below.
    val projection = state.contentOrNull
    // Interactions need both the load state and the action state to allow them. For example, a
    // loaded state with actionsEnabled true combined with an action state that blocks actions
    // gives false, which disables both the overflow menu and the content's actions.
    val actionsEnabled = state.actionsEnabled && !actionState.blocksActions

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("client-detail-screen"),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn comes before fillMaxSize so the fill is capped at the maximum width.
        // Safe-drawing insets are applied inside that capped box, so the content avoids system
        // bars and cutouts while the Box background still draws behind them.
        Column(
            modifier = Modifier
                .widthIn(max = CLIENT_DETAIL_MAX_WIDTH)
                .fillMaxSize()
                .testTag("client-detail-content")
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            val client = projection?.client
            // The title falls back to the generic screen title whenever no client is loaded, which
            // covers loading, failure without content, and not-found.
            val title = client?.name ?: stringResource(R.string.client_detail_title)
            val clientIsArchived = client?.isArchived == true
            ClientDetailTopBar(
                title = title,
                clientIsArchived = clientIsArchived,
                hasClient = projection != null,
                actionsEnabled = actionsEnabled,
                onBack = onBack,
                onEditClient = onEditClient,
                onRequestArchive = onRequestArchive,
                onRestoreClient = onRestoreClient,
            )

            // The branch order matters. A Failed state that still carries a projection takes this
            // first branch and shows its content under a stale-failure strip, not the full-screen
            // error. Only a failure with no content reaches the Failed branch.
            if (projection != null) {
                ClientDetailStaleStatus(state = state, onRetry = onRetry)
                ClientDetailContent(
                    projection = projection,
                    selectedSection = selectedSection,
                    selectedHistorySection = selectedHistorySection,
                    locale = locale,
                    is24Hour = is24Hour,
                    interactionsEnabled = actionsEnabled,
                    onSectionSelected = onSectionSelected,
                    onHistorySectionSelected = onHistorySectionSelected,
                    onCallClient = onCallClient,
                    onMessageClient = onMessageClient,
                    onCreateAppointment = onCreateAppointment,
                    onCreatePayment = onCreatePayment,
                    onCreatePackage = onCreatePackage,
                    onOpenAppointment = onOpenAppointment,
                    onExtendSeries = onExtendSeries,
                    onOpenLedgerEntry = onOpenLedgerEntry,
                    onOpenPackage = onOpenPackage,
                    modifier = Modifier.weight(1f),
                )
            } else if (state is ClientDetailUiState.Failed) {
                // The load failure is mapped to a presentation holding a title resource, a message
                // and a kind. The kind's tag is appended to the test tag so tests can tell failure
                // kinds apart.
                val failure = state.failure.presentation()
                ClientDetailUnavailableState(
                    title = stringResource(failure.titleRes),
                    message = failure.message(),
                    onRetry = onRetry,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("client-detail-load-failure-${failure.kind.tag}"),
                )
            } else if (state is ClientDetailUiState.NotFound) {
                // Not-found passes a null retry, so the unavailable state shows no retry button.
                ClientDetailUnavailableState(
                    title = stringResource(R.string.client_detail_not_found_title),
                    message = stringResource(R.string.client_detail_not_found_message),
                    onRetry = null,
                    modifier = Modifier.weight(1f),
                )
            } else {
                // Any other state without content falls through to the spinner. Each of these
                // branches takes weight(1f) so it fills the height left below the top bar.
                ClientDetailLoadingState(modifier = Modifier.weight(1f))
            }
        }

        // This is composed inside the Box but shows a separate Dialog window. It draws nothing
        // unless the action state is a mutation or a refresh wait.
        ClientDetailMutationProgress(
            actionState = actionState,
        )
    }

    // This is composed outside the Box and called on every recomposition with the current action
    // state. Whether anything appears is decided inside it from that state.
    ClientDetailDialogs(
        state = actionState,
        onDismissArchiveConfirmation = onDismissArchiveConfirmation,
        onConfirmArchive = onConfirmArchive,
        onDismissMutationFailure = onDismissMutationFailure,
        onRetryAfterMutation = onRetryAfterMutation,
    )
}

/**
 * Overlays the back button, the title and the menu in a single Box rather than a Row. The title
 * can then fill the whole width and stay truly centred, with matching horizontal padding on both
 * sides keeping it clear of the buttons at either edge.
 */
@Composable
private fun ClientDetailTopBar(
    title: String,
    clientIsArchived: Boolean,
    hasClient: Boolean,
    actionsEnabled: Boolean,
    onBack: () -> Unit,
    onEditClient: () -> Unit,
    onRequestArchive: () -> Unit,
    onRestoreClient: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        contentAlignment = Alignment.TopStart,
    ) {
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_back,
            contentDescription = stringResource(R.string.navigation_back_action),
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart),
        )
        // The title is a single line marked as a heading, so screen readers can jump to it. Long
        // client names are cut with an ellipsis inside the padded width.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = TOP_BAR_TITLE_PADDING)
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The menu is shown only once a projection exists, so edit, archive or restore cannot be
        // offered before a client has loaded.
        if (hasClient) {
            ClientDetailActionMenu(
                clientIsArchived = clientIsArchived,
                enabled = actionsEnabled,
                onEditClient = onEditClient,
                onRequestArchive = onRequestArchive,
                onRestoreClient = onRestoreClient,
                modifier = Modifier.align(Alignment.CenterEnd),
            )
        }
    }
}

/**
 * Builds the overflow menu items from the archive flag and keeps the menu's expanded flag in local
 * remembered state. That flag resets if this composable leaves the composition, for example when
 * the content disappears.
 */
@Composable
private fun ClientDetailActionMenu(
    clientIsArchived: Boolean,
    enabled: Boolean,
    onEditClient: () -> Unit,
    onRequestArchive: () -> Unit,
    onRestoreClient: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Plain remember is used, not rememberSaveable, so an open menu is not restored after
    // configuration changes.
    var menuExpanded by remember { mutableStateOf(false) }
    val menuDescription = stringResource(R.string.client_detail_actions)
    // An archived client gets only Restore; an active client gets Edit and a destructive Archive.
    // Each item's click collapses the menu first and then calls its callback, so the menu is
    // already closing when the caller reacts, for example by opening a confirmation.
    val actions =
        if (clientIsArchived) {
            listOf(
                VelvitixMenuAction(
                    title = stringResource(R.string.client_detail_restore_action),
                    iconRes = R.drawable.ic_archive,
                    enabled = enabled,
                    onClick = {
                        menuExpanded = false
                        onRestoreClient()
                    },
                ),
            )
        } else {
            listOf(
                VelvitixMenuAction(
                    title = stringResource(R.string.client_detail_edit_action),
                    iconRes = R.drawable.ic_edit,
                    enabled = enabled,
                    onClick = {
                        menuExpanded = false
                        onEditClient()
                    },
                ),
                VelvitixMenuAction(
                    title = stringResource(R.string.client_detail_archive_action),
                    iconRes = R.drawable.ic_archive,
                    destructive = true,
                    enabled = enabled,
                    onClick = {
                        menuExpanded = false
                        onRequestArchive()
                    },
                ),
            )
        }

    // Dismissing by tapping outside, or by any other dismiss request from the anchor, only
    // collapses the menu and calls no callback.
    VelvitixMenuAnchor(
        expanded = menuExpanded,
        onDismissRequest = { menuExpanded = false },
        actions = actions,
        modifier = modifier,
    ) {
        // The anchor button takes the same enabled flag as the items, so the menu cannot be opened
        // while actions are blocked.
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_more_horizontal,
            contentDescription = menuDescription,
            onClick = { menuExpanded = true },
            modifier = Modifier.testTag("client-detail-actions"),
            enabled = enabled,
        )
    }
}

/**
 * Shows a status strip above already loaded content while it is refreshing, or after a refresh
 * failed together with a retry action.
 */
@Composable
private fun ClientDetailStaleStatus(
    state: ClientDetailUiState,
    onRetry: () -> Unit,
) {
    // Only Refreshing and Failed produce a strip; every other state renders nothing here, so the
    // content starts directly under the top bar.
    when (state) {
        is ClientDetailUiState.Refreshing -> {
            val label = stringResource(R.string.client_detail_refreshing)
            // The polite live region lets assistive technology announce the refresh without
            // interrupting current speech.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .semantics { liveRegion = LiveRegionMode.Polite }
                    .padding(horizontal = VelvitixSpacing.large),
            ) {
                // The progress bar has no progress value, so it is indeterminate. It carries the
                // same label as the text below it for screen readers.
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = label },
                )
                Text(
                    text = label,
                    modifier = Modifier.padding(vertical = VelvitixSpacing.small),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        is ClientDetailUiState.Failed -> {
            // Uses the error container colours, with a weighted message that takes the free width
            // so the retry button stays at its natural size at the end of the row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .semantics { liveRegion = LiveRegionMode.Polite }
                    .padding(
                        start = VelvitixSpacing.large,
                        top = VelvitixSpacing.small,
                        end = VelvitixSpacing.small,
                        bottom = VelvitixSpacing.small,
                    ),
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.client_detail_stale_failure),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
                Button(
                    onClick = onRetry,
                    modifier = Modifier.heightIn(min = MIN_TOUCH_TARGET),
                ) { StaleRetryButtonLabel() }
            }
        }
        else -> Unit
    }
}

/**
 * The spinner is centred within whatever height the caller's weight modifier provides.
 */
@Composable
private fun ClientDetailLoadingState(modifier: Modifier = Modifier) {
    val label = stringResource(R.string.client_detail_loading)
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // There is no visible text beside the spinner, so the label is given as its content
        // description to make the loading state announced.
        CircularProgressIndicator(modifier = Modifier.semantics { contentDescription = label })
    }
}

@Composable
private fun ClientDetailUnavailableState(
    title: String,
    message: String,
    onRetry: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The vertical scroll keeps long messages and large font scales reachable on short screens
    // instead of clipping them.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(VelvitixSpacing.jumbo),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative, so its description is null; the heading that follows carries the
        // meaning.
        Icon(
            painter = painterResource(R.drawable.ic_warning),
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        Spacer(modifier = Modifier.height(VelvitixSpacing.medium))
        Text(
            text = title,
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
        Text(
            text = message,
            modifier = Modifier.padding(top = VelvitixSpacing.small),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // A retry button appears only when a callback is supplied, which lets callers such as the
        // not-found branch suppress it.
        if (onRetry != null) {
            Button(
                onClick = onRetry,
                modifier = Modifier.padding(top = VelvitixSpacing.large),
            ) { UnavailableRetryButtonLabel() }
        }
    }
}

/**
 * Shows archive, restore and refresh-wait progress in a Dialog that cannot be dismissed by Back
 * or outside taps, while the status publishes a polite description for assistive technology.
 */
@Composable
private fun ClientDetailMutationProgress(
    actionState: ClientDetailActionUiState,
) {
    // The action state is mapped to a status string resource. The states listed as null return
    // early, so no dialog is composed for idle, confirmation or failure states.
    val status = when (actionState) {
        is ClientDetailActionUiState.Mutating -> when (actionState.mutation) {
            ClientDetailMutation.ARCHIVE -> R.string.client_detail_archiving
            ClientDetailMutation.RESTORE -> R.string.client_detail_restoring
        }
        is ClientDetailActionUiState.AwaitingRefresh -> R.string.client_detail_waiting_refresh
        ClientDetailActionUiState.Idle,
        is ClientDetailActionUiState.ArchiveConfirmation,
        is ClientDetailActionUiState.MutationFailed,
        is ClientDetailActionUiState.RefreshFailed,
        -> null
    } ?: return
    val message = stringResource(status)

    // The empty dismiss callback together with these properties keeps the dialog open until the
    // action state changes and this composable stops producing it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .testTag("client-detail-mutation-dialog")
                .clearAndSetSemantics {
                    contentDescription = message
                    liveRegion = LiveRegionMode.Polite
                },
            shape = MaterialTheme.shapes.large,
            shadowElevation = 6.dp,
        ) {
            Row(
                modifier = Modifier.padding(VelvitixSpacing.xLarge),
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                )
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

/**
 * Both label composables render the shared retry string; this one is used by the stale-status
 * strip and the next by the unavailable state.
 */
@Composable
private fun StaleRetryButtonLabel() {
    Text(stringResource(R.string.retry_action))
}

@Composable
private fun UnavailableRetryButtonLabel() {
    Text(stringResource(R.string.retry_action))
}
