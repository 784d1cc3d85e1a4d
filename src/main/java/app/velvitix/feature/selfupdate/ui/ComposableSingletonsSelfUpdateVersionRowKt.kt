/*
 * Holds one RowScope composable lambda that shows the open-website string resource as a single
 * Text. It is built once with the object and passed as a TextButton's content.
 */
package app.velvitix.feature.selfupdate.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.velvitix.R

/**
 * TextButton content used by the self-update version row.
 */
internal object ComposableSingletonsSelfUpdateVersionRowKt {
    internal val openWebsiteLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.self_update_action_open_website))
    }
}
