/*
 * Fallback entry provider that throws IllegalStateException naming whatever key it receives.
 */
package app.velvitix.app.navigation

object UnknownScreenEntryProvider : (Any) -> Nothing {
    override fun invoke(key: Any): Nothing {
        error("Unknown screen $key")
    }
}
