package app.velvitix.core.designsystem

import androidx.compose.runtime.Immutable

/**
 * The four semantic status groups, read through
 * `MaterialTheme.velvitixStatusColors`.
 */
@Immutable
data class VelvitixStatusColors(
    val success: VelvitixStatusColor,
    val warning: VelvitixStatusColor,
    val info: VelvitixStatusColor,
    val neutral: VelvitixStatusColor,
)
