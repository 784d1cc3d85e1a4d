/*
 * Holds fixed composable lambdas for the services list screen as fields of an object, so each
 * lambda is created once. emptyState is a lazy-list item that stacks an icon, a heading and a
 * description. retryLabel is row content showing the shared retry text. Neither reads service
 * data, so the output varies only with theme and resources.
 */
package app.velvitix.feature.services.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

internal object ServicesScreenComposableSingletons {
    /**
     * composable-singleton-allowed: stable empty-state content; it captures no
     * service data or callbacks and only emits static UI.
     */
    val emptyState: @Composable LazyItemScope.() -> Unit = {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon is decorative, so its contentDescription is null and screen readers skip
            // it; the title below carries the meaning.
            Icon(
                painter = painterResource(R.drawable.ic_services_list),
                contentDescription = null,
                modifier = Modifier.size(EMPTY_ICON_SIZE),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The heading semantics let accessibility services jump to this title, and the large
            // top padding sets it apart from the icon.
            Text(
                text = stringResource(R.string.services_empty_title),
                modifier = Modifier
                    .padding(top = VelvitixSpacing.large)
                    .semantics { heading() },
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )
            // The description uses onSurfaceVariant, matching the icon tint, and only a small top
            // gap so it stays grouped with the title.
            Text(
                text = stringResource(R.string.services_empty_description),
                modifier = Modifier.padding(top = VelvitixSpacing.small),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }

    /**
     * composable-singleton-allowed: stable shared retry action copy; it emits no
     * state writes or service data.
     */
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry_action))
    }
}
