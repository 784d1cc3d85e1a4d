package app.velvitix.feature.account.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton

// Top bar of the account screen: a back button, the centred heading title and a
// trailing spacer laid out in a single row.
@Composable
fun AccountTopBar(title: String, onBack: () -> Unit, backEnabled: Boolean) {
    // Minimum height only, so a wrapped or enlarged title can grow the bar.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .padding(horizontal = VelvitixSpacing.xSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VelvitixToolbarIconButton(
            R.drawable.ic_back,
            stringResource(R.string.navigation_back_action),
            onBack,
            enabled = backEnabled,
        )
        // Weight gives the title all remaining width, and the heading semantics let screen readers
        // jump to it as a heading.
        Text(
            title,
            Modifier.weight(1f).semantics { heading() },
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
        // Fixed trailing slot that balances the leading back button: the weighted title centres
        // between them, so it sits at the row's true centre only while the button is also 48dp
        // wide.
        Spacer(Modifier.size(48.dp))
    }
}
