/*
 * Applies the Velvitix theme. A single darkTheme flag picks the dark or light variant of every
 * palette. The extra status, action, calendar and control palettes are published through
 * composition locals, and the Material color scheme, shapes and typography wrap the content inside
 * those locals.
 */
package app.velvitix.core.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

@Composable
fun VelvitixTheme(
    /** Defaults to the system night mode. */
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colorScheme = if (darkTheme) VelvitixDarkColorScheme else VelvitixLightColorScheme
    val statusColors = if (darkTheme) VelvitixDarkStatusColors else VelvitixLightStatusColors
    val actionColors = if (darkTheme) VelvitixDarkActionColors else VelvitixLightActionColors
    val calendarColors = if (darkTheme) VelvitixDarkCalendarColors else VelvitixLightCalendarColors
    val controlColors = if (darkTheme) VelvitixDarkControlColors else VelvitixLightControlColors

    // The locals are provided outside MaterialTheme, so the content can read them alongside the
    // Material color scheme.
    CompositionLocalProvider(
        LocalVelvitixStatusColors provides statusColors,
        LocalVelvitixActionColors provides actionColors,
        LocalVelvitixCalendarColors provides calendarColors,
        LocalVelvitixControlColors provides controlColors,
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = VelvitixShapes,
            typography = VelvitixTypography,
            content = content,
        )
    }
}
