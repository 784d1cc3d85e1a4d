/*
 * Shows the appointment series extension screen for one appointment and ends it through the
 * `onFinished` callback. The composable starts the presenter for the given appointment, watches
 * its state, and finishes once the presenter confirms it has consumed a saved appointment id. Back
 * presses and the close action both go through `finishUnlessSaving`, which does nothing while a
 * save is running. While saving, a full-screen overlay blocks touches and announces the save to
 * accessibility services.
 */
package app.velvitix.feature.appointments.ui

import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import java.util.UUID

/**
 * Destination for the appointment series extension workflow.
 *
 * It activates the presenter for the given appointment route and consumes its one-shot saved
 * event, finishing the destination once the save has been consumed.
 */
@Composable
fun AppointmentSeriesExtensionDestination(
    presenter: AppointmentSeriesExtensionPresenter,
    appointmentId: UUID,
    onFinished: () -> Unit,
    allowsSeriesCreation: Boolean = true,
) {
    val state by presenter.appointmentSeriesExtensionState.collectAsStateWithLifecycle()
    // `ready` is null for any state other than Ready, so the saved id and formatter below also
    // stay null until the state is Ready.
    val ready = state as? AppointmentSeriesExtensionUiState.Ready
    val savedAppointmentId = ready?.savedAppointmentId

    // Activation runs again, with the earlier run cancelled, whenever the appointment id or the
    // series-creation flag changes.
    LaunchedEffect(appointmentId, allowsSeriesCreation) {
        presenter.activateAppointmentSeriesExtension(
            appointmentId = appointmentId,
            allowsSeriesCreation = allowsSeriesCreation,
        )
    }
    // The effect restarts for each new saved id, and `onFinished` runs only when the presenter's
    // consume call returns true.
    LaunchedEffect(appointmentId, savedAppointmentId) {
        if (
            savedAppointmentId != null &&
            presenter.consumeAppointmentSeriesExtensionSaved(savedAppointmentId)
        ) {
            onFinished()
        }
    }

    // Back is intercepted in every state, so during a save a back press is swallowed rather than
    // leaving the screen.
    BackHandler {
        ready.finishUnlessSaving(presenter, onFinished)
    }
    val locale = LocalLocale.current.platformLocale
    val is24HourFormat = DateFormat.is24HourFormat(LocalContext.current)
    // The formatter needs the zone from the Ready state, so it is null while loading or failed.
    val formatter = ready?.let {
        AppointmentEditorFormatter(
            locale = locale,
            zoneId = it.zoneId,
            timeOfDay = systemTimeOfDayFormat(locale, is24HourFormat),
        )
    }

    AppointmentSeriesExtensionScreen(
        state = state,
        formatter = formatter,
        callbacks = AppointmentSeriesExtensionCallbacks(
            onClose = { ready.finishUnlessSaving(presenter, onFinished) },
            onRetryLoad = presenter::retryAppointmentSeriesExtension,
            onOpenEndDatePicker = presenter::openAppointmentSeriesExtensionEndDatePicker,
            onSave = presenter::saveAppointmentSeriesExtension,
        ),
    )
    // The overlay host gets the nullable Ready state, together with the same locale and 24-hour
    // setting used by the formatter.
    AppointmentSeriesExtensionOverlayHost(ready, locale, is24HourFormat, presenter)

    // This overlay is emitted after the screen and overlay host, so it is drawn above them.
    if (ready?.isSaving == true) {
        val savingDescription = stringResource(R.string.appointment_series_extension_title)
        Box(
            modifier = Modifier
                .fillMaxSize()
                // Swallow all pointer input while saving.
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        // The loop ends only when the pointer coroutine is cancelled, which
                        // happens when `isSaving` turns false and the Box leaves composition.
                        while (true) {
                            awaitPointerEvent().changes.forEach { it.consume() }
                        }
                    }
                }
                .semantics {
                    // A polite live region announces the saving description without interrupting
                    // current speech.
                    liveRegion = LiveRegionMode.Polite
                    contentDescription = savingDescription
                }
                .testTag("appointment-series-extension-saving"),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }
}

/**
 * A null receiver, meaning the state is not Ready, counts as not saving, so the presenter is
 * closed before `onFinished` is called.
 */
private fun AppointmentSeriesExtensionUiState.Ready?.finishUnlessSaving(
    presenter: AppointmentSeriesExtensionPresenter,
    onFinished: () -> Unit,
) {
    if (this?.isSaving == true) return
    presenter.closeAppointmentSeriesExtension()
    onFinished()
}
