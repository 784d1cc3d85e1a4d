package app.velvitix.feature.settings.platform

/** Outcome of an attempt to open an About link. */
enum class AboutExternalLinkLaunchResult {
    LAUNCHED,
    /**
     * Covers both a missing handler app and a denied launch, so callers cannot tell which
     * happened.
     */
    UNAVAILABLE,
}
