package app.velvitix.app.navigation

/**
 * Default content key for a navigation entry, derived from its key.
 */
object VelvitixNavHostLambda3InlinedEntryDefault81 :
  Function1<Any, Any> {
  /**
   * Holds no state; the key's string form is the content key, as in Navigation 3's default.
   */
  override fun invoke(key: Any): Any = key.toString()
}
