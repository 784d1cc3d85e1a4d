package app.velvitix.feature.settings.ui

/**
 * Signals failure to read the canonical settings. It carries no user or
 * storage payload.
 */
internal class CanonicalSettingsReadException : Exception()
