package app.velvitix.feature.selfupdate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.selfupdate.SelfUpdateFailure
import app.velvitix.feature.selfupdate.SelfUpdatePhase
import app.velvitix.feature.selfupdate.SelfUpdateUiState

/** Test tag for the Settings self-update version row. */
const val SELF_UPDATE_ROW_TAG: String = "settings-self-update-row"

/** Test tag for the row's action button. */
const val SELF_UPDATE_ROW_ACTION_TAG: String = "settings-self-update-action"

/** Test tag for the row's version line. */
const val SELF_UPDATE_ROW_VERSION_TAG: String = "settings-self-update-version"

/** Test tag for the row's status line. */
const val SELF_UPDATE_ROW_STATUS_TAG: String = "settings-self-update-status"

/**
 * Test tag for the website action — shown while install permission is pending or after a
 * non-check failure, so the update can still be done manually.
 */
const val SELF_UPDATE_ROW_WEBSITE_TAG: String = "settings-self-update-website"

/**
 * Shared by the main row and the website button, so both rows have the same minimum height.
 */
private val RowMinHeight = 56.dp
private val IconSize = 24.dp
private val ProgressStroke = 2.dp
private val DividerInset = 52.dp

/**
 * The self-update version row shown inside Settings.
 *
 * This is the **thin, state-holding shell**: it collects the presenter's flow and supplies the row
 * with the presenter-derived callbacks, but it hosts no branching UI — every phase-to-content
 * decision lives in the pure [SelfUpdateVersionRowContent] composable beside it.
 *
 * @param presenter the updater bridge supplying state and actions.
 * @param modifier optional outer modifier.
 */
@Composable
fun SelfUpdateVersionRow(
    presenter: SelfUpdatePresenter,
    modifier: Modifier = Modifier,
) {
    // Collection follows the lifecycle, so updates stop while the screen is below STARTED, and the
    // latest value shows again on return.
    val state by presenter.selfUpdateState.collectAsStateWithLifecycle()
    SelfUpdateVersionRowContent(state = state, callbacks = rememberSelfUpdateCallbacks(presenter), modifier = modifier)
}

/**
 * The pure context-adaptive row.
 *
 * Renders the version from the injected [SelfUpdateUiState.installedVersion] and derives the status
 * line and action from the phase.
 *
 *  - **Idle / UpToDate** → a **circular** "Check" icon-button (calls [SelfUpdateCallbacks.onCheck]).
 *  - **Checking** → the "Check" button disabled with a spinner + the checking status.
 *  - **Available** → the available-version status + a "Update" text-button.
 *  - **Downloading** → the download status + a progress bar; the button becomes "Cancel".
 *  - **Verifying / Installing** → status only, no action (not cancellable mid-step).
 *  - **AwaitingInstallPermission** → the permission message + an "Allow installation" button.
 *  - **Failed** → the failure message + a "Retry" button.
 *
 * Mid-install phases ([SelfUpdatePhase.Installing], [SelfUpdatePhase.AwaitingInstallConfirmation])
 * collapse into one `Installing` arm.
 */
@Composable
fun SelfUpdateVersionRowContent(
    state: SelfUpdateUiState,
    callbacks: SelfUpdateCallbacks,
    modifier: Modifier = Modifier,
) {
    // Copied into a local val so the `when` arms can smart-cast it and read `phase.update`,
    // `phase.failure` and `phase.progressFraction`, which a property read through `state` would
    // not allow.
    val phase = state.phase
    // Resolved once and shared by both Check arms. It serves as the icon button's accessible name,
    // since that button shows no text.
    val checkLabel = stringResource(R.string.self_update_action_check)
    // Status line + action for the phase. `when` over the sealed phase is exhaustive: adding a phase
    // is a compile error here, so no unreachable fallback exists.
    val status: String? = when (phase) {
        SelfUpdatePhase.Idle -> null // idle leads with just the circular "Check" button
        SelfUpdatePhase.Checking -> stringResource(R.string.self_update_status_checking)
        SelfUpdatePhase.UpToDate -> stringResource(R.string.self_update_status_up_to_date)
        is SelfUpdatePhase.Available -> stringResource(
            R.string.self_update_version_available,
            phase.update.version.label,
        )
        is SelfUpdatePhase.Downloading -> downloadingStatus(phase)
        is SelfUpdatePhase.Verifying -> stringResource(R.string.self_update_status_verifying)
        is SelfUpdatePhase.AwaitingInstallPermission -> stringResource(R.string.self_update_permission_message)
        is SelfUpdatePhase.Failed -> stringResource(selfUpdateFailureMessageRes(phase.failure))
        is SelfUpdatePhase.Installing,
        is SelfUpdatePhase.AwaitingInstallConfirmation,
        -> stringResource(R.string.self_update_status_installing)
    }
    // A null action means no button and no spacer. This `when` is also exhaustive over the phase.
    val action: VersionRowAction? = when (phase) {
        // UpToDate offers the same enabled check as Idle, so the user can check again.
        SelfUpdatePhase.Idle,
        SelfUpdatePhase.UpToDate,
        -> VersionRowAction.Check(name = checkLabel, enabled = true, busy = false, onClick = callbacks.onCheck)
        // The callback stays wired, but `enabled = false` blocks a second check while one runs,
        // and `busy` swaps the icon for a spinner.
        SelfUpdatePhase.Checking -> VersionRowAction.Check(
            name = checkLabel,
            enabled = false,
            busy = true,
            onClick = callbacks.onCheck,
        )
        is SelfUpdatePhase.Available -> VersionRowAction.Labeled(
            label = stringResource(R.string.self_update_action_update),
            enabled = true,
            onClick = callbacks.onUpdate,
        )
        is SelfUpdatePhase.Downloading -> VersionRowAction.Labeled(
            label = stringResource(R.string.self_update_action_cancel),
            enabled = true,
            onClick = callbacks.onCancel,
        )
        is SelfUpdatePhase.AwaitingInstallPermission -> VersionRowAction.Labeled(
            label = stringResource(R.string.self_update_action_allow_install),
            enabled = true,
            onClick = callbacks.onAllowInstall,
        )
        // A CHECK failure retries the check; any other failure retries the update.
        is SelfUpdatePhase.Failed -> VersionRowAction.Labeled(
            label = stringResource(R.string.self_update_action_retry),
            enabled = true,
            onClick = if (phase.failure == SelfUpdateFailure.CHECK) callbacks.onCheck else callbacks.onUpdate,
        )
        // Not cancellable / not retryable mid-pipeline.
        is SelfUpdatePhase.Verifying,
        is SelfUpdatePhase.Installing,
        is SelfUpdatePhase.AwaitingInstallConfirmation,
        -> null
    }
    // While install permission is pending or after a non-check failure, offer the website as a
    // manual way to update.
    val offerWebsite = phase is SelfUpdatePhase.AwaitingInstallPermission ||
        (phase is SelfUpdatePhase.Failed && phase.failure != SelfUpdateFailure.CHECK)

    Surface(
        modifier = modifier.fillMaxWidth().testTag(SELF_UPDATE_ROW_TAG),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = RowMinHeight)
                    .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative, so it has no description and adds nothing to what is read aloud.
                Icon(
                    painter = painterResource(R.drawable.ic_sparkles),
                    contentDescription = null,
                    modifier = Modifier.size(IconSize),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(modifier = Modifier.width(VelvitixSpacing.medium))
                // The version and status lines are merged into one node that politely announces
                // status changes. Not while downloading, where the progress text changes continuously.
                val announce = phase !is SelfUpdatePhase.Downloading
                // `weight(1f)` gives the text column all width the icon and action leave, which
                // pushes the action to the end. Merging makes the version and status lines one
                // accessibility node.
                Column(
                    modifier = Modifier.weight(1f).semantics(mergeDescendants = true) { if (announce) liveRegion = LiveRegionMode.Polite },
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = stringResource(R.string.self_update_version_installed, state.installedVersion.label),
                        modifier = Modifier.testTag(SELF_UPDATE_ROW_VERSION_TAG),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Null only in Idle, where the version line stands alone.
                    if (status != null) {
                        Text(
                            text = status,
                            modifier = Modifier.testTag(SELF_UPDATE_ROW_STATUS_TAG),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The spacer is added only with a button, so without an action the text column
                // reaches the end padding.
                if (action != null) {
                    Spacer(modifier = Modifier.width(VelvitixSpacing.small))
                    VersionRowActionButton(action = action)
                }
            }
            // The progress bar sits below the row, outside the merged, announced column, so its
            // changes are not read aloud as status.
            if (phase is SelfUpdatePhase.Downloading) {
                SelfUpdateProgressBar(
                    progress = phase.progressFraction,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = VelvitixSpacing.large, end = VelvitixSpacing.large, bottom = VelvitixSpacing.medium),
                )
            }
            // This must agree with the retry rule above: a CHECK failure retries the check and
            // gets no website link, while any other failure or a pending permission does.
            if (offerWebsite) {
                // The divider is inset from the start instead of spanning the full width of the
                // surface.
                HorizontalDivider(
                    modifier = Modifier.padding(start = DividerInset),
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
                TextButton(
                    onClick = callbacks.onOpenWebsite,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = RowMinHeight)
                        .padding(horizontal = VelvitixSpacing.medium)
                        .testTag(SELF_UPDATE_ROW_WEBSITE_TAG),
                    content = { Text(text = stringResource(R.string.self_update_action_open_website)) },
                )
            }
        }
    }
}

/**
 * Both shapes use the same action test tag, so tests find the action in every phase whether it is
 * the icon or a text button.
 */
@Composable
private fun VersionRowActionButton(action: VersionRowAction) {
    when (action) {
        is VersionRowAction.Check -> {
            // The icon inside carries no description, so the accessible name comes from
            // `action.name` in semantics. The fixed MIN_TOUCH_TARGET size keeps the button the
            // same size whether it holds the icon or the spinner, so the row does not shift while
            // checking.
            IconButton(
                onClick = action.onClick,
                modifier = Modifier.size(MIN_TOUCH_TARGET).testTag(SELF_UPDATE_ROW_ACTION_TAG).semantics { contentDescription = action.name },
                enabled = action.enabled,
                colors = IconButtonDefaults.iconButtonColors(contentColor = MaterialTheme.colorScheme.primary),
            ) {
                if (action.busy) {
                    // Its semantics are cleared so the spinner adds no progress node of its own,
                    // and the busy button is still announced only by the "Check" name set on the
                    // IconButton.
                    CircularProgressIndicator(
                        modifier = Modifier.size(IconSize).clearAndSetSemantics {},
                        strokeWidth = ProgressStroke,
                    )
                } else {
                    Icon(
                        painter = painterResource(R.drawable.ic_arrow_triangle_circlepath),
                        contentDescription = null,
                        modifier = Modifier.size(IconSize),
                    )
                }
            }
        }
        is VersionRowAction.Labeled -> TextButton(
            onClick = action.onClick,
            modifier = Modifier.heightIn(min = MIN_TOUCH_TARGET).testTag(SELF_UPDATE_ROW_ACTION_TAG),
            enabled = action.enabled,
            content = { Text(text = action.label, textAlign = TextAlign.End) },
        )
    }
}
