/*
 * Holds control colours that ColorScheme lacks; for now only the selected segment's fill.
 */
package app.velvitix.core.designsystem

import androidx.compose.ui.graphics.Color

data class VelvitixControlColors(
    val selectedSegment: Color,
)
