/*
 * Bundles the six user actions of the self-update UI into one value, and Inert supplies handlers
 * that do nothing.
 */
package app.velvitix.feature.selfupdate.ui

/**
 * As a data class, equality compares the lambdas by reference.
 */
data class SelfUpdateCallbacks(
    val onCheck: () -> Unit,
    val onUpdate: () -> Unit,
    val onLater: () -> Unit,
    val onCancel: () -> Unit,
    val onAllowInstall: () -> Unit,
    val onOpenWebsite: () -> Unit,
) {
    companion object {
        /**
         * Every handler is an empty lambda, so any click made while this value is in use is
         * ignored.
         */
        val Inert = SelfUpdateCallbacks(
            onCheck = {},
            onUpdate = {},
            onLater = {},
            onCancel = {},
            onAllowInstall = {},
            onOpenWebsite = {},
        )
    }
}
