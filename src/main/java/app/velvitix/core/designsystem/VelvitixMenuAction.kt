/*
 * Describes one menu entry: title, optional drawable icon, state flags, optional test tags and its
 * click callback.
 */
package app.velvitix.core.designsystem

import androidx.annotation.DrawableRes

data class VelvitixMenuAction(
    val title: String,
    @DrawableRes val iconRes: Int? = null,
    val destructive: Boolean = false,
    val enabled: Boolean = true,
    val selected: Boolean = false,
    val testTag: String? = null,
    val iconTestTag: String? = null,
    val onClick: () -> Unit,
)
