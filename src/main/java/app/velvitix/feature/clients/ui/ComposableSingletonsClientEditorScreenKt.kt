/*
 * Supplies two fixed composable lambdas for the client editor screen: a row-content block showing
 * the localized retry label, and a preview. The preview renders ClientEditorScreen in the Ready
 * state with Create mode, a sample draft and the ru-RU locale. Every event callback it passes is
 * an empty lambda.
 */
@file:Suppress("MemberVisibilityCanBePrivate", "NOTHING_TO_INLINE", "PrivatePropertyName", "RemoveExplicitTypeArguments", "RemoveRedundantQualifierName", "SimplifiableCallChains", "TrailingCommaOnCallSite", "unused")

package app.velvitix.feature.clients.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.velvitix.R

import java.time.LocalDate
import java.util.Locale

/**
 * Each lambda is built once, when this object is first accessed, and the same instance is kept
 * afterwards.
 */
internal object `ComposableSingletons$ClientEditorScreenKt` {
    /**
     * Its RowScope receiver lets it fill any slot that expects row content, and it draws nothing
     * but the retry text.
     */
    internal val `lambda$-708141273`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.retry_action))
    }

    // Preview of the editor in create mode with a sample draft and no-op callbacks.
    internal val `lambda$-546323816`: @Composable () -> Unit = {
        ClientEditorScreen(
            ClientEditorUiState.Ready(
                ClientEditorMode.Create, ClientEditorDraft("Анна Иванова"),
                false, 0L, false,
                LocalDate.of(1900, 1, 1), LocalDate.of(2026, 7, 21),
                true, true, false, false, emptyList(), false, null,
            ),
            Locale.forLanguageTag("ru-RU"),
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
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
}
