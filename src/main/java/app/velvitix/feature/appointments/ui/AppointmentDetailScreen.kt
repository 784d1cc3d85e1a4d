package app.velvitix.feature.appointments.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.velvitix.R

import java.util.Locale

internal val seriesRhythmLabel: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.appointment_detail_series_rhythm),
        style = MaterialTheme.typography.bodyMedium
    )
}

internal val refreshActionLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.appointment_detail_refresh_action))
}

internal val retryActionLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.retry_action))
}

/**
 * The locale is fixed to ru-RU so the preview renders the same whatever the device or IDE locale
 * is.
 */
internal val readyPreviewScreen: @Composable () -> Unit = {
    AppointmentDetailScreen(
        state = AppointmentDetailUiState.Ready(
            projection = previewAppointmentDetailProjection(),
            canManageAppointments = true
        ),
        locale = Locale.forLanguageTag("ru-RU"),
        showAppBar = true,
        callbacks = previewAppointmentDetailCallbacks()
    )
}

/**
 * Starts with the checkout overlay already open, PAID_NOW chosen and "2500" prefilled; the amount
 * is passed as a String, and the third draft value is left null.
 */
internal val checkoutPreviewScreen: @Composable () -> Unit = {
    AppointmentDetailScreen(
        state = AppointmentDetailUiState.Ready(
            projection = previewAppointmentDetailProjection(),
            canManageAppointments = true,
            overlay = AppointmentDetailOverlay.CompletionCheckout(
                draft = AppointmentCompletionDraft(
                    AppointmentCompletionOption.PAID_NOW,
                    "2500",
                    null
                )
            )
        ),
        locale = Locale.forLanguageTag("ru-RU"),
        showAppBar = true,
        callbacks = previewAppointmentDetailCallbacks()
    )
}
