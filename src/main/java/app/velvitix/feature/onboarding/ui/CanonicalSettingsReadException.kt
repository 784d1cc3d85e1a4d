package app.velvitix.feature.onboarding.ui

/** Failure reading canonical settings; carries no message or cause. */
internal class CanonicalSettingsReadException : Exception()
