/*
 * Renders a full-screen placeholder destination: a top bar with a back button and a title, then a
 * centred message and an optional action button. The caller passes string resource ids and
 * callbacks, and the back button calls onBack. The action button appears only when both
 * actionLabelRes and onAction are given. In that same case the message area is marked as a polite
 * live region.
 */
package app.velvitix.app.navigation

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton

@Composable
internal fun PendingClientDestination(
    @StringRes titleRes: Int,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    @StringRes messageRes: Int = R.string.client_pending_destination,
    @StringRes actionLabelRes: Int? = null,
    onAction: (() -> Unit)? = null,
) {
    // Padding for the safeDrawing insets keeps both the bar and the message clear of system bars
    // and display cutouts.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // heightIn(min = 56.dp) keeps the bar at least 56dp tall even when the title is short, so
        // the back button keeps a stable touch area.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = VelvitixSpacing.xSmall),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VelvitixToolbarIconButton(
                iconRes = R.drawable.ic_back,
                contentDescription = stringResource(R.string.navigation_back_action),
                onClick = onBack,
            )
            // Heading semantics let screen-reader users jump straight to the title.
            Text(
                text = stringResource(titleRes),
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleLarge,
            )
        }

        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(VelvitixSpacing.jumbo)
                    .semantics {
                        // This check must match the one guarding the button below, so that the
                        // live region is set only when an action is actually shown.
                        if (actionLabelRes != null && onAction != null) {
                            liveRegion = LiveRegionMode.Polite
                        }
                    },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(messageRes),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            // If only one of the label or the callback is given, no button is shown. The null
            // checks also let both values be used here as non-null.
            if (actionLabelRes != null && onAction != null) {
                TextButton(onClick = onAction) {
                    Text(text = stringResource(actionLabelRes))
                }
            }
        }
    }
}
