/*
 * Shows the Today screen's self-update banner and its buttons, driven by the presenter's state
 * flow. SelfUpdateTodayBanner collects that flow, stops at the visibility flag and passes the
 * state, with callbacks remembered from the presenter, to SelfUpdateTodayBannerContent. The
 * content composable picks the status text from the current phase and adds a progress bar only
 * while downloading. SelfUpdateBannerActions maps the same phase to a row of buttons that call the
 * callbacks. Test tags on the banner, texts and buttons let UI tests find each node.
 */
package app.velvitix.feature.selfupdate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.selfupdate.SelfUpdatePhase
import app.velvitix.feature.selfupdate.SelfUpdateUiState

/**
 * These tags go to testTag on the nodes below, so changing a value breaks any test that looks the
 * node up by the old string.
 */
const val SELF_UPDATE_BANNER_TAG: String = "today-self-update-banner"

const val SELF_UPDATE_BANNER_TITLE_TAG: String = "today-self-update-title"

const val SELF_UPDATE_BANNER_MESSAGE_TAG: String = "today-self-update-message"

const val SELF_UPDATE_BANNER_UPDATE_TAG: String = "today-self-update-update"

const val SELF_UPDATE_BANNER_LATER_TAG: String = "today-self-update-later"

const val SELF_UPDATE_BANNER_CANCEL_TAG: String = "today-self-update-cancel"

const val SELF_UPDATE_BANNER_ALLOW_TAG: String = "today-self-update-allow"

const val SELF_UPDATE_BANNER_RETRY_TAG: String = "today-self-update-retry"

const val SELF_UPDATE_BANNER_WEBSITE_TAG: String = "today-self-update-website"

/**
 * Every button in this file uses this as a minimum height through heightIn, so text can make a
 * button taller but never shorter.
 */
val MIN_TOUCH_TARGET: Dp = 48.dp

/**
 * Phase-aware self-update banner for the Today screen.
 *
 * Renders nothing unless the state asks for the Today banner, so callers can place it
 * unconditionally. The button row wraps with [FlowRow] and every button is at least 48dp tall;
 * outside of downloads the status copy sits in a polite live region.
 */
@Composable
fun SelfUpdateTodayBanner(
    presenter: SelfUpdatePresenter,
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new state recomposes the banner.
    val state by presenter.selfUpdateState.collectAsStateWithLifecycle()
    // When the flag is off, the function returns before the callbacks are remembered, so nothing
    // is composed.
    if (!state.showsTodayBanner) return
    val callbacks = rememberSelfUpdateCallbacks(presenter)
    SelfUpdateTodayBannerContent(
        state = state,
        callbacks = callbacks,
        modifier = modifier,
    )
}

/**
 * Takes plain state and callbacks instead of the presenter, so a fixed state can drive it without
 * a flow.
 */
@Composable
fun SelfUpdateTodayBannerContent(
    state: SelfUpdateUiState,
    callbacks: SelfUpdateCallbacks,
    modifier: Modifier = Modifier,
) {
    // A missing update hides the banner even if showsTodayBanner is true, because the title needs
    // update.version.label.
    val update = state.update ?: return
    val phase = state.phase
    val title = stringResource(R.string.self_update_banner_title, update.version.label)
    // Installing and AwaitingInstallConfirmation share one text, and Failed takes a text chosen
    // from its failure. The else branch covers the other phases, such as Available, which show the
    // generic banner message.
    val message = when (phase) {
        is SelfUpdatePhase.Downloading -> downloadingStatus(phase)
        is SelfUpdatePhase.Verifying -> stringResource(R.string.self_update_status_verifying)
        is SelfUpdatePhase.AwaitingInstallPermission ->
            stringResource(R.string.self_update_permission_message)
        is SelfUpdatePhase.Installing,
        is SelfUpdatePhase.AwaitingInstallConfirmation,
        -> stringResource(R.string.self_update_status_installing)
        is SelfUpdatePhase.Failed -> stringResource(selfUpdateFailureMessageRes(phase.failure))
        else -> stringResource(R.string.self_update_banner_message)
    }
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = VelvitixSpacing.medium)
            .testTag(SELF_UPDATE_BANNER_TAG),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(
            modifier = Modifier.padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
        ) {
            // This is read once per composition and captured by the semantics block. While
            // downloading, the row is not a live region, so each percent change in the message is
            // not announced.
            val isDownloading = phase is SelfUpdatePhase.Downloading
            // mergeDescendants makes the icon, title and message one accessibility node, read as a
            // single unit.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) {
                        // Announce status changes politely, except while downloading.
                        if (!isDownloading) liveRegion = LiveRegionMode.Polite
                    },
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                verticalAlignment = Alignment.Top,
            ) {
                // A null contentDescription keeps the icon out of the accessibility tree, because
                // the title already carries the meaning.
                Icon(
                    painter = painterResource(R.drawable.ic_sparkles),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        modifier = Modifier.testTag(SELF_UPDATE_BANNER_TITLE_TAG),
                        text = title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        modifier = Modifier.testTag(SELF_UPDATE_BANNER_MESSAGE_TAG),
                        text = message,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The bar is passed progressFraction as is, so a null fraction shows an indeterminate
            // bar (see SelfUpdateProgressBar).
            if (phase is SelfUpdatePhase.Downloading) {
                SelfUpdateProgressBar(
                    progress = phase.progressFraction,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The action row is always composed, but it is empty in phases that have no buttons.
            SelfUpdateBannerActions(phase = phase, callbacks = callbacks)
        }
    }
}

@Composable
private fun SelfUpdateBannerActions(
    phase: SelfUpdatePhase,
    callbacks: SelfUpdateCallbacks,
) {
    // With Alignment.End the buttons are packed to the right edge. If they don't fit on one line,
    // they wrap to a new line, xSmall apart.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(
            VelvitixSpacing.small,
            Alignment.End,
        ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
    ) {
        // Later comes before the main action, so the main action sits rightmost. Verifying,
        // Installing, AwaitingInstallConfirmation, Idle, Checking and UpToDate get no buttons.
        when (phase) {
            is SelfUpdatePhase.Available -> {
                LaterButton(onClick = callbacks.onLater)
                Button(
                    modifier = Modifier
                        .heightIn(min = MIN_TOUCH_TARGET)
                        .testTag(SELF_UPDATE_BANNER_UPDATE_TAG),
                    onClick = callbacks.onUpdate,
                ) { Text(stringResource(R.string.self_update_action_update)) }
            }
            is SelfUpdatePhase.Downloading -> {
                // Cancel is the only action while downloading, and there is no Later button here.
                TextButton(
                    modifier = Modifier
                        .heightIn(min = MIN_TOUCH_TARGET)
                        .testTag(SELF_UPDATE_BANNER_CANCEL_TAG),
                    onClick = callbacks.onCancel,
                ) { Text(stringResource(R.string.self_update_action_cancel)) }
            }
            is SelfUpdatePhase.AwaitingInstallPermission -> {
                // Allow calls onAllowInstall, which is separate from onUpdate.
                LaterButton(onClick = callbacks.onLater)
                Button(
                    modifier = Modifier
                        .heightIn(min = MIN_TOUCH_TARGET)
                        .testTag(SELF_UPDATE_BANNER_ALLOW_TAG),
                    onClick = callbacks.onAllowInstall,
                ) { Text(stringResource(R.string.self_update_action_allow_install)) }
            }
            is SelfUpdatePhase.Failed -> {
                // Failed shows three buttons, and on narrow widths the FlowRow may wrap them onto
                // two lines.
                LaterButton(onClick = callbacks.onLater)
                TextButton(
                    modifier = Modifier
                        .heightIn(min = MIN_TOUCH_TARGET)
                        .testTag(SELF_UPDATE_BANNER_WEBSITE_TAG),
                    onClick = callbacks.onOpenWebsite,
                ) { Text(stringResource(R.string.self_update_action_open_website)) }
                // Retry reuses onUpdate, so retrying starts the same path as the first Update tap.
                Button(
                    modifier = Modifier
                        .heightIn(min = MIN_TOUCH_TARGET)
                        .testTag(SELF_UPDATE_BANNER_RETRY_TAG),
                    onClick = callbacks.onUpdate,
                ) { Text(stringResource(R.string.self_update_action_retry)) }
            }
            is SelfUpdatePhase.Verifying,
            is SelfUpdatePhase.Installing,
            is SelfUpdatePhase.AwaitingInstallConfirmation,
            SelfUpdatePhase.Idle,
            SelfUpdatePhase.Checking,
            SelfUpdatePhase.UpToDate,
            -> Unit
        }
    }
}

/**
 * Available, AwaitingInstallPermission and Failed share this button and its one tag, so a test
 * finds Later the same way in each phase.
 */
@Composable
private fun LaterButton(onClick: () -> Unit) {
    TextButton(
        modifier = Modifier
            .heightIn(min = MIN_TOUCH_TARGET)
            .testTag(SELF_UPDATE_BANNER_LATER_TAG),
        onClick = onClick,
    ) { Text(stringResource(R.string.self_update_action_later)) }
}

/**
 * A null progress shows the indeterminate animation. Any other value draws a fixed fill, which
 * LinearProgressIndicator reads as a fraction from 0 to 1.
 */
@Composable
fun SelfUpdateProgressBar(progress: Float?, modifier: Modifier = Modifier) {
    // Both branches give the same description, so screen readers hear the same label whether or
    // not progress is known.
    val description = stringResource(R.string.self_update_progress_description)
    if (progress == null) {
        LinearProgressIndicator(
            modifier = modifier.semantics(mergeDescendants = false) {
                contentDescription = description
            },
        )
    } else {
        // The lambda form of progress reads the value when drawing, rather than as a plain
        // argument.
        LinearProgressIndicator(
            progress = { progress },
            modifier = modifier.semantics(mergeDescendants = false) {
                contentDescription = description
            },
        )
    }
}

/**
 * Builds the status text for the Downloading phase from progressPercent, not from the fraction
 * that the bar uses.
 */
@Composable
fun downloadingStatus(phase: SelfUpdatePhase.Downloading): String {
    val percent = phase.progressPercent
    // A null percent gives the text with no number. Otherwise the percent fills the format
    // argument, so a percent of 42 is put into the downloading string as 42.
    return if (percent == null) {
        stringResource(R.string.self_update_status_downloading_indeterminate)
    } else {
        stringResource(R.string.self_update_status_downloading, percent)
    }
}
