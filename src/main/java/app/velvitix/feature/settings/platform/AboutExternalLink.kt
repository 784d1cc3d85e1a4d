package app.velvitix.feature.settings.platform

/** Closed set of external links shown from the in-app “About” screen. */
enum class AboutExternalLink(val uri: String) {
    /**
     * SUPPORT is a mailto URI, so the Android launcher sends it with ACTION_SENDTO.
     */
    SUPPORT("mailto:support@website.example"),
    WEBSITE("https://website.example"),
    PRIVACY("https://website.example/privacy/"),
}
