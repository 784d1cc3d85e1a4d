/*
 * Holds fixed composable content for the payment editor: section labels, an archived-client status
 * card, a refreshing row and a retry label. Each value is a lambda stored in an object, so it is
 * created once on first access and the same instance is handed to every list item or button that
 * uses it. None of them reads state, so their output depends only on string resources and theme.
 */
package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormSectionLabel
import app.velvitix.core.designsystem.VelvitixSpacing

internal object ComposableSingletonsPaymentEditorScreen {
    /**
     * The LazyItemScope receiver limits these lambdas to lazy list item content, such as
     * item(content = ...), and they cannot be called elsewhere.
     */
    internal val archivedClientStatusCard: @Composable LazyItemScope.() -> Unit =
        { PaymentEditorStatusCard(stringResource(R.string.payment_editor_archived_client)) }
    internal val clientSectionLabel: @Composable LazyItemScope.() -> Unit =
        { VelvitixFormSectionLabel(stringResource(R.string.payment_editor_client_label)) }
    internal val paymentSectionLabel: @Composable LazyItemScope.() -> Unit =
        { VelvitixFormSectionLabel(stringResource(R.string.payment_editor_payment_section)) }
    internal val contextSectionLabel: @Composable LazyItemScope.() -> Unit =
        { VelvitixFormSectionLabel(stringResource(R.string.payment_editor_context_section)) }
    internal val noteSectionLabel: @Composable LazyItemScope.() -> Unit =
        { VelvitixFormSectionLabel(stringResource(R.string.payment_editor_note_section)) }
    /**
     * The polite live region makes accessibility services announce the refreshing text when the
     * row appears, without interrupting speech already in progress.
     */
    internal val refreshingIndicatorRow: @Composable LazyItemScope.() -> Unit =
        {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(VelvitixSpacing.large)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no progress value the spinner is indeterminate, and at 20.dp it stays close
                // to the height of the text beside it.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
                Text(
                    text = stringResource(R.string.payment_editor_refreshing),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    /**
     * The RowScope receiver matches the content slot of Material buttons, so this can be passed
     * directly as a button's content.
     */
    internal val retryButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.retry_action)) }
}
