package app.velvitix.core.designsystem

/**
 * This is the visual style of one confirmation dialog button.
 */
internal enum class VelvitixConfirmationDialogActionStyle {
    PRIMARY,
    SECONDARY,
    DESTRUCTIVE,
    DESTRUCTIVE_SECONDARY,
}
