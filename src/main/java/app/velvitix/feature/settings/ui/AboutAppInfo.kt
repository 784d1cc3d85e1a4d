package app.velvitix.feature.settings.ui

/** Installed app facts for the About screen. */
data class AboutAppInfo(
    val versionName: String,
    val buildNumber: String,
) {
    companion object {
        /**
         * Converts optional PackageManager metadata into the About-facing labels,
         * falling back to fixed values where a field is missing.
         */
        fun fromInstalledMetadata(
            versionName: String?,
            buildNumber: String?,
        ): AboutAppInfo = AboutAppInfo(
            versionName = versionName ?: FALLBACK_VERSION_NAME,
            buildNumber = buildNumber ?: FALLBACK_BUILD_NUMBER,
        )

        /**
         * Used only when a field is null; an empty string is kept as it is.
         */
        private const val FALLBACK_VERSION_NAME = "1.0"
        private const val FALLBACK_BUILD_NUMBER = "1"
    }
}
