package app.velvitix.feature.selfupdate

/**
 * The update step at which a self-update attempt stopped.
 */
internal enum class SelfUpdateFailure {
    CHECK,
    DOWNLOAD,
    VERIFICATION,
    INSTALL_PERMISSION,
    INSTALL,
}
