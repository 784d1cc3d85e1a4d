/*
 * Holds two ready-made composable lambdas that each draw the close icon in the theme's
 * onSurfaceVariant tint. They differ only in their content description: one is for clearing the
 * source, the other for clearing the birthday.
 */
@file:Suppress("MemberVisibilityCanBePrivate", "NOTHING_TO_INLINE", "PrivatePropertyName", "RemoveExplicitTypeArguments", "RemoveRedundantQualifierName", "SimplifiableCallChains", "TrailingCommaOnCallSite", "unused")

package app.velvitix.feature.clients.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import app.velvitix.R

internal object `ComposableSingletons$ClientEditorFormKt` {
    /**
     * Close icon whose accessibility label names the action of clearing the source field.
     */
    internal val `lambda$2135530657`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_close),
            contentDescription = stringResource(id = R.string.client_editor_clear_source),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Same icon and tint as the source variant, but labelled for clearing the birthday.
     */
    internal val `lambda$765108622`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_close),
            contentDescription = stringResource(id = R.string.client_editor_clear_birthday),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
