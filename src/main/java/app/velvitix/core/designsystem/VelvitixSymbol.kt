/*
 * Pairs a drawable resource id with the Dp box it occupies.
 */
package app.velvitix.core.designsystem

import androidx.annotation.DrawableRes
import androidx.compose.ui.unit.Dp

data class VelvitixSymbol(@param:DrawableRes val drawable: Int, val box: Dp)
