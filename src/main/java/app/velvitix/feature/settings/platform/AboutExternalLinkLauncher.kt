package app.velvitix.feature.settings.platform

/** Opens the fixed About links outside the app. */
fun interface AboutExternalLinkLauncher {
    fun launch(link: AboutExternalLink): AboutExternalLinkLaunchResult
}

/**
 * Always reports UNAVAILABLE and never opens anything.
 */
val UnavailableAboutExternalLinkLauncher: AboutExternalLinkLauncher = AboutExternalLinkLauncher {
    AboutExternalLinkLaunchResult.UNAVAILABLE
}
