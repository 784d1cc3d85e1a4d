package app.velvitix.feature.account.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

// Authenticated account content: the email row, a divider and the change-password row.
@Composable
private fun AuthenticatedAccountContent(
    state: AccountAccessUiState,
    email: String,
    onChangePasswordClick: () -> Unit,
) {
    Column {
        // A minimum height, not a fixed one, so the row can still grow with large font scales.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = VelvitixSpacing.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.account_email_row),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The weighted spacer takes up all the free width, so the label stays at the start and
            // the email is pushed to the end edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = email,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        AccountRowDivider()
        // The change-password row is disabled while an account operation is running.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(
                    enabled = !state.isWorking,
                    role = Role.Button,
                    onClick = onChangePasswordClick,
                )
                .padding(horizontal = VelvitixSpacing.large)
                .testTag("account-change-password-link"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so accessibility services skip it and the row
            // is announced by its text and button role only.
            Icon(
                painter = painterResource(R.drawable.ic_lock_rotation),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = VelvitixSpacing.medium)
                    .size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // The label takes the remaining width, which keeps the chevron pinned to the end edge
            // however short or long the text is.
            Text(
                text = stringResource(R.string.account_change_password_link),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
            )
            // The chevron is decorative too and is skipped by accessibility services.
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
