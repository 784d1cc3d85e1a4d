/*
 * Holds composable lambdas that render dialog button labels. Each is stored once as a property, so
 * the same instance can be passed as button content within a RowScope.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.velvitix.R

/**
 * Every label is resolved through stringResource during composition, so it follows the language of
 * the current configuration.
 */
object `ComposableSingletons$AppointmentEditorDialogsKt` {
    // -----------------------------------------------------------
    // Dialog buttons
    // -----------------------------------------------------------
    internal val `lambda$-951507033`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.appointment_editor_picker_confirm))
    }

    internal val `lambda$1269439461`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.appointment_editor_cancel_action))
    }

    /**
     * Shows the same confirm text as the first lambda but is a separate instance.
     */
    internal val `lambda$1111401022`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.appointment_editor_picker_confirm))
    }

    internal val `lambda$891523824`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.appointment_editor_create_package_action))
    }
}
