/*
 * Fixed dimension and scale values for form rows, including a font-scale threshold named for
 * stacked layout.
 */
package app.velvitix.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Размеры форменных строк. */
object VelvitixFormRowDefaults {
    val minHeight: Dp = 56.dp
    const val STACKED_FONT_SCALE: Float = 1.5f
    val labelMinWidth: Dp = 100.dp
    val noteMinHeight: Dp = 96.dp
}
