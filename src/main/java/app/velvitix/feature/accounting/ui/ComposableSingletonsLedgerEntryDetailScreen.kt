/*
 * Holds fixed composable content blocks for the ledger entry detail screen: four list section
 * headers, a saving-progress row and a retry label. Each block is stored once as a property, takes
 * no parameters and captures no state, so the same instance can be passed to a lazy list item or a
 * Row content slot on every recomposition. All text is read from string resources during
 * composition, so it follows the current locale.
 */
package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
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
import app.velvitix.core.designsystem.VelvitixSpacing
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope

// Shared composable lambdas used by the ledger entry detail screen.
internal object `ComposableSingletons$LedgerEntryDetailScreenKt` {
    /**
     * The four header blocks differ only in which string resource they pass to LedgerSectionLabel;
     * they use LazyItemScope so they can be handed directly to a lazy list as item content.
     */
    val `lambda$2084194214`: @Composable LazyItemScope.() -> Unit = {
        LedgerSectionLabel(stringResource(R.string.ledger_detail_details_section))
    }

    val `lambda$1475246484`: @Composable LazyItemScope.() -> Unit = {
        LedgerSectionLabel(stringResource(R.string.ledger_detail_corrections_section))
    }

    val `lambda$222589776`: @Composable LazyItemScope.() -> Unit = {
        LedgerSectionLabel(stringResource(R.string.ledger_detail_package_section))
    }

    val `lambda$-473467371`: @Composable LazyItemScope.() -> Unit = {
        LedgerSectionLabel(stringResource(R.string.ledger_detail_appointment_section))
    }

    // Saving indicator row, announced politely to accessibility services.
    val `lambda$-1838970030`: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(VelvitixSpacing.large)
                .semantics { liveRegion = LiveRegionMode.Polite },
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No progress value is passed, so the indicator spins indeterminately; the 20.dp size
            // and 2.dp stroke keep it compact within the row.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
            // Because the row is a polite live region, screen readers announce this text once
            // current speech finishes rather than interrupting it.
            Text(stringResource(R.string.ledger_detail_saving))
        }
    }

    /**
     * This block uses RowScope rather than LazyItemScope, so it fits a Row-scoped content slot and
     * cannot be used as list item content.
     */
    val `lambda$664909980`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry_action))
    }
}
