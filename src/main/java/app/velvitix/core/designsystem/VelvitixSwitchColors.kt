package app.velvitix.core.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The Material **Switch** color config for the app:
 *
 * - **ON** — white thumb on a track painted with the `success` accent
 *   ([VelvitixStatusColor.accent]), transparent border.
 * - **OFF** — white thumb, transparent border, Material-default track.
 * - **Disabled** — white thumb and transparent border; a checked switch's
 *   track is the accent at [DISABLED_TRACK_ALPHA].
 *
 * Icon colors and the remaining track colors keep the Material defaults.
 */
@Composable
fun velvitixSwitchColors(): SwitchColors {
    // The checked track and its disabled form both come from this accent, so changing the success
    // palette restyles the switch.
    val accent = MaterialTheme.velvitixStatusColors.success.accent
    return SwitchDefaults.colors(
        checkedThumbColor = Color.White,
        checkedTrackColor = accent,
        checkedBorderColor = Color.Transparent,
        uncheckedThumbColor = Color.White,
        uncheckedBorderColor = Color.Transparent,
        disabledCheckedThumbColor = Color.White,
        disabledCheckedTrackColor = accent.copy(alpha = DISABLED_TRACK_ALPHA),
        disabledCheckedBorderColor = Color.Transparent,
        disabledUncheckedThumbColor = Color.White,
        disabledUncheckedBorderColor = Color.Transparent,
    )
}

/**
 * A disabled checked track shows the accent at 38% opacity.
 */
private const val DISABLED_TRACK_ALPHA = 0.38f
