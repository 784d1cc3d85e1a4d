/*
 * Renders the settings account summary card by collecting two state flows, the presenter's access
 * state and the sync surface state, and deriving everything shown from their current values. The
 * authenticated email, when present, drives both the title text and the avatar initial. The sync
 * state drives the status line, its warning tint and the optional conflict badge. Status text and
 * tint come from settingsAccountStatus, which maps the result of SyncAttention.from to a label and
 * a flag, and callers that pass no sync presenter get UnavailableSyncSurfacePresenter.
 */
package app.velvitix.feature.account.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.sync.ui.SyncAttention
import app.velvitix.feature.sync.ui.SyncConflictCountBadge
import app.velvitix.feature.sync.ui.SyncSurfacePresenter
import app.velvitix.feature.sync.ui.SyncSurfaceUiState
import app.velvitix.feature.sync.ui.UnavailableSyncSurfacePresenter

/**
 * The "Account" header card in the settings root.
 *
 * A compact summary: the signed-in address plus a one-line status, a conflict
 * count badge when there are sync conflicts, and a chevron. Tapping the card
 * calls [onOpen].
 *
 * The signed-in address is the authenticated `screen.session.email` from the
 * [AccountAccessPresenter], and a missing session degrades to the localized
 * title rather than inventing an email.
 */
@Composable
fun SettingsAccountCard(
    presenter: AccountAccessPresenter,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    syncPresenter: SyncSurfacePresenter = UnavailableSyncSurfacePresenter,
) {
    // Both flows are collected with lifecycle awareness, so collection only runs while the
    // lifecycle is at least STARTED, and each new value recomposes the card.
    val state by presenter.accessState.collectAsStateWithLifecycle()
    val syncState by syncPresenter.surfaceState.collectAsStateWithLifecycle()
    // Any screen that is not Authenticated yields null here, and that null drives both fallbacks:
    // the localized title in place of the address and the person icon in place of an initial.
    val email = (state.screen as? AccountScreen.Authenticated)?.session?.email
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
        // The clickable modifier comes before the padding, so the horizontal padding is part of
        // the tap target. heightIn gives the row at least 72dp even when both text lines are
        // short.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp)
                .clickable(onClick = onOpen)
                .padding(horizontal = VelvitixSpacing.large)
                .testTag("settings-account-card"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SettingsAccountAvatar(email = email)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = VelvitixSpacing.medium),
            ) {
                // A long email truncates to one line so the avatar and status
                // keep their place.
                Text(
                    text = email ?: stringResource(R.string.account_title),
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The first value is the label and the second picks the tint below: true gives the
                // warning accent, false gives onSurfaceVariant.
                val (status, needsAttention) = settingsAccountStatus(syncState)
                Text(
                    text = status,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (needsAttention) {
                        MaterialTheme.velvitixStatusColors.warning.accent
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag("settings-account-status"),
                )
            }
            // The badge appears only for a count above zero; a count of zero or less leaves only
            // the status line and the chevron in this slot.
            if (syncState.conflictBadgeCount > 0) {
                SyncConflictCountBadge(
                    count = syncState.conflictBadgeCount,
                    modifier = Modifier.padding(end = VelvitixSpacing.small),
                )
            }
            // The chevron carries the card's only content description, since the avatar icon is
            // marked decorative.
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = stringResource(R.string.settings_account_open_hint),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun SettingsAccountAvatar(email: String?) {
    val initial = email?.firstOrNull()?.uppercase()
    Box(
        modifier = Modifier
            .size(48.dp)
            .background(MaterialTheme.colorScheme.primary, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (initial != null) {
            Text(
                text = initial,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onPrimary,
            )
        } else {
            // The content description is null because the title text next to the avatar already
            // names the account.
            Icon(
                painter = painterResource(R.drawable.ic_person),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
    }
}

/**
 * Returns the one-line status and whether it needs attention (warning tint).
 * Follows the [SyncAttention.from] precedence; each attention state maps to its
 * own label, and no attention reads as the neutral status.
 */
@Composable
private fun settingsAccountStatus(state: SyncSurfaceUiState): Pair<String, Boolean> =
    when (val attention = SyncAttention.from(state)) {
        // Every non-null attention value returns true and gets the warning tint. Only a null
        // result from SyncAttention.from gives the neutral label with false.
        SyncAttention.RequiresLogin ->
            stringResource(R.string.sync_status_requires_login) to true
        SyncAttention.ClientOutdated ->
            stringResource(R.string.sync_status_client_outdated) to true
        SyncAttention.DataSourceChoice ->
            stringResource(R.string.sync_status_needs_data_source) to true
        is SyncAttention.Conflicts ->
            stringResource(R.string.sync_status_conflicts_count, attention.count) to true
        // The Conflicts branch above passes its count as the format argument of a plural-style
        // string. This branch and the three before it use fixed strings with no arguments.
        SyncAttention.AttentionRequired ->
            stringResource(R.string.sync_status_attention) to true
        // Null means SyncAttention.from found nothing needing attention, so the line reads as the
        // neutral status in onSurfaceVariant.
        null ->
            stringResource(R.string.settings_account_status_neutral) to false
    }
