/*
 * Holds composable lambdas for the restore list of the backup screen as top-level values, so each
 * lambda is created once and reused across compositions, plus a preview of BackupScreen built from
 * a default BackupScreenState.
 */
package app.velvitix.feature.backup.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

// List item asking the user to choose a backup document again.
internal val restoreChooseAgainItem: @Composable LazyItemScope.() -> Unit = {
    BackupActionCard {
        Text(
            text = stringResource(R.string.backup_restore_choose_again),
            modifier = Modifier.padding(VelvitixSpacing.large),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

// List item showing restore progress.
internal val restoreProgressItem: @Composable LazyItemScope.() -> Unit = {
    BackupProgressRow(
        stringResource(R.string.backup_restoring),
        "backup-restore-progress",
    )
}

@Composable
@Preview
internal fun PreviewBackupScreen() {
    val state = BackupScreenState()
    // Every callback slot gets an empty lambda, so the preview renders the layout but taps do
    // nothing.
    BackupScreen(
        state,
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
    )
}
