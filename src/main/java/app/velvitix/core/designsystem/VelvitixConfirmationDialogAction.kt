/*
 * Describes one dialog button: its label, style, enabled and busy flags, optional test tag and
 * click callback.
 */
package app.velvitix.core.designsystem

data class VelvitixConfirmationDialogAction(
    val title: String,
    val style: VelvitixConfirmationDialogActionStyle,
    val enabled: Boolean = true,
    val isBusy: Boolean = false,
    val testTag: String? = null,
    val onClick: () -> Unit,
)
