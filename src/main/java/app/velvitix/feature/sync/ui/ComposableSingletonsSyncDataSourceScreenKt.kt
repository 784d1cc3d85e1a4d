/*
 * Holds one fixed composable block that explains the data-source choice as two body texts, the
 * second styled as secondary.
 */
package app.velvitix.feature.sync.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.velvitix.R

internal object ComposableSingletonsSyncDataSourceScreenKt {
    internal val `lambda$1256652773`: @Composable () -> Unit = {
        BodyText(stringResource(R.string.sync_source_what_happens_body))
        BodyText(
            text = stringResource(R.string.sync_source_what_happens_backup_note),
            secondary = true,
        )
    }
}
