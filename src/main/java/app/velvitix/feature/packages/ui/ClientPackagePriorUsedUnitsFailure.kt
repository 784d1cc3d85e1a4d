/*
 * Two failure kinds for prior used units: a failed save or a changed package.
 */
package app.velvitix.feature.packages.ui

enum class ClientPackagePriorUsedUnitsFailure {
    SAVE_FAILED,
    PACKAGE_CHANGED,
}
