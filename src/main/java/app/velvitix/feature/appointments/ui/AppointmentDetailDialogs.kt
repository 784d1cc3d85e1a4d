/*
 * Holds ready-made composable lambdas that each draw one localized string as a Text, for titles,
 * hints and button labels in appointment dialogs. Those with a RowScope receiver fit Row-scoped
 * button content slots; the others take no receiver. Each string is looked up during composition.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import app.velvitix.R

/**
 * Unlike the other labels here, the checkout confirm label is semibold and kept to one line, cut
 * off with an ellipsis when the button is too narrow.
 */
internal val confirmCheckoutLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.appointment_checkout_confirm),
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

internal val priceLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.appointment_detail_price))
}

internal val checkoutAmountHint: @Composable () -> Unit = {
    Text(stringResource(R.string.appointment_checkout_amount_hint))
}

internal val reopenTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.appointment_reopen_title))
}

internal val reopenConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.appointment_reopen_confirm))
}

internal val reopenCancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.appointment_reopen_cancel))
}

internal val packagePickerConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.appointment_detail_package_picker_confirm))
}

internal val failureAcknowledgeLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.appointment_detail_failure_acknowledge))
}
