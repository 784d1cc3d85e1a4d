/*
 * Chooses which of four visual treatments a confirmation dialog button receives.
 */
package app.velvitix.core.designsystem

enum class VelvitixConfirmationDialogActionStyle {
    PRIMARY,
    SECONDARY,
    DESTRUCTIVE,
    DESTRUCTIVE_SECONDARY,
}
