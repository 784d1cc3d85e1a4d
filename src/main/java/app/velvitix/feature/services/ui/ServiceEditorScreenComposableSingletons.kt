package app.velvitix.feature.services.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormSectionLabel
import app.velvitix.core.designsystem.VelvitixSpacing

/**
 * Each lambda here is created once and shared across recompositions, so none may capture service
 * values, callbacks or state. They read only string resources, theme and spacing. The confirm
 * label carries a test tag so UI tests can find it, and it stays on one centered line because it
 * never wraps and allows at most one line.
 */
internal object ServiceEditorScreenComposableSingletons {
    /**
     * composable-singleton-allowed: stable form-section label; it captures no
     * user data and emits no callbacks.
     */
    val sectionLabel: @Composable LazyItemScope.() -> Unit = {
        VelvitixFormSectionLabel(stringResource(R.string.service_editor_section_title))
    }

    /**
     * composable-singleton-allowed: stable footer copy; the text does not depend
     * on service values, identifiers, or state writes.
     */
    val footer: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.service_editor_footer),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
        )
    }

    /**
     * composable-singleton-allowed: stable duration confirm label copy.
     */
    val durationConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.service_editor_duration_confirm),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("service-duration-picker-confirm-label"),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
        )
    }

    /**
     * composable-singleton-allowed: stable shared retry action copy; it emits no
     * state writes or service data.
     */
    val retryLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.retry_action)) }
}
