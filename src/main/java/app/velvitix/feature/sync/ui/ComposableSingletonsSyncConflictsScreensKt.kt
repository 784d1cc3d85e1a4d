/*
 * Keeps fixed list-item content for the sync conflicts screen as stored composable lambdas. None
 * of them takes input, and each reads its text from string resources when composed. Each one
 * renders a single row: the loading row, the login-needed row, the empty row, or the header or
 * footer of the server or local section.
 */
package app.velvitix.feature.sync.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.velvitix.R

internal object ComposableSingletonsSyncConflictsScreensKt {
    internal val `lambda$-44357288`: @Composable LazyItemScope.() -> Unit = {
        ConflictsProgress(stringResource(R.string.sync_conflicts_loading))
    }

    /**
     * Login-needed row: a title and a message from resources, shown with the person alert icon.
     */
    internal val `lambda$-65796543`: @Composable LazyItemScope.() -> Unit = {
        ConflictsUnavailable(
            title = stringResource(R.string.sync_conflicts_requires_login_title),
            message = stringResource(R.string.sync_conflicts_requires_login_message),
            iconRes = R.drawable.ic_person_alert_circle,
        )
    }

    /**
     * Empty row: uses the same unavailable layout as the login row, with a check icon in place of
     * the person alert icon.
     */
    internal val `lambda$2137952804`: @Composable LazyItemScope.() -> Unit = {
        ConflictsUnavailable(
            title = stringResource(R.string.sync_conflicts_empty_title),
            message = stringResource(R.string.sync_conflicts_empty_message),
            iconRes = R.drawable.ic_check_circle,
        )
    }

    internal val `lambda$-2098465267`: @Composable LazyItemScope.() -> Unit = {
        ConflictsSectionHeader(stringResource(R.string.sync_conflicts_server_header))
    }

    internal val `lambda$2075865526`: @Composable LazyItemScope.() -> Unit = {
        ConflictsSectionFooter(stringResource(R.string.sync_conflicts_server_footer))
    }

    internal val `lambda$-872219476`: @Composable LazyItemScope.() -> Unit = {
        ConflictsSectionHeader(stringResource(R.string.sync_conflicts_local_header))
    }

    internal val `lambda$-992855979`: @Composable LazyItemScope.() -> Unit = {
        ConflictsSectionFooter(stringResource(R.string.sync_conflicts_local_footer))
    }
}
