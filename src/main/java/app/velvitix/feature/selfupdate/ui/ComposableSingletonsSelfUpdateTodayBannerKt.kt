/*
 * Holds six button-content lambdas, each drawing one Text whose label is read from a string
 * resource, so the text follows the current locale when composed. Each takes a RowScope receiver,
 * which matches the content slot of Material 3 buttons. As object properties, each lambda is built
 * once and the same instance is returned on every read.
 */
package app.velvitix.feature.selfupdate.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.velvitix.R

/**
 * Button contents used by the self-update banner.
 */
internal object ComposableSingletonsSelfUpdateTodayBannerKt {
    internal val updateLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.self_update_action_update))
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.self_update_action_cancel))
    }

    internal val allowInstallLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.self_update_action_allow_install))
    }

    /**
     * Same text as openWebsiteLabel in the version row, but it is a separate instance, so changing
     * one leaves the other as it is.
     */
    internal val openWebsiteLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.self_update_action_open_website))
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.self_update_action_retry))
    }

    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.self_update_action_later))
    }
}
