/*
 * Names the self-update stage that failed, carried by a Failed phase.
 */
package app.velvitix.feature.selfupdate

enum class SelfUpdateFailure {
    CHECK,
    DOWNLOAD,
    VERIFICATION,
    INSTALL_PERMISSION,
    INSTALL,
}
