/*
 * Keeps content for the appointment editor screen as stored composable lambdas. Two are close
 * icons drawn from the same drawable, and two are button labels for use inside a RowScope.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.velvitix.R

object `ComposableSingletons$AppointmentEditorScreenKt` {
    // Close icon for hiding a suggestion
    internal val `lambda$1692989461`: @Composable () -> Unit = @Composable {
        // The hide-suggestion description lets screen readers announce what this close icon does.
        Icon(
            painter = painterResource(R.drawable.ic_close),
            contentDescription = stringResource(R.string.appointment_editor_hide_suggestion),
        )
    }

    /**
     * With no content description, this smaller 16 dp icon is treated as decorative and skipped by
     * accessibility services.
     */
    internal val `lambda$929171834`: @Composable () -> Unit = @Composable {
        Icon(
            painter = painterResource(R.drawable.ic_close),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    internal val `lambda$-901294791`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.appointment_editor_create_package_action))
    }

    /**
     * Supplies the text of the retry button as row content.
     */
    internal val `lambda$-213117171`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.appointment_editor_retry_action))
    }
}
