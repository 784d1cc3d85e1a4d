package app.velvitix.core.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * A three-color semantic status palette.
 */
@Immutable
data class VelvitixStatusColor(
    val accent: Color,
    val container: Color,
    val onContainer: Color,
)
