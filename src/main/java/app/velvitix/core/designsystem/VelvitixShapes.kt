/*
 * Material shape scale with corners rounding 8, 16 and 24 dp; extra-small and extra-large keep
 * Material defaults.
 */
package app.velvitix.core.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val VelvitixShapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
)
