/*
 * Pairs a title and a detail resource id for one guide instruction.
 */
package app.velvitix.feature.userguide.ui

data class UserGuideInstruction(
    val titleRes: Int,
    val detailRes: Int,
)
