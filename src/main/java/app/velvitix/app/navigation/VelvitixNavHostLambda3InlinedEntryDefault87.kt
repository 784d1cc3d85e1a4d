package app.velvitix.app.navigation

import androidx.navigation3.runtime.defaultContentKey

/**
 * Default content key for a navigation entry, derived from its key.
 */
object VelvitixNavHostLambda3InlinedEntryDefault87 :
  Function1<Any, Any> {
  /**
   * Holds no state; the key passes straight to defaultContentKey, unchanged.
   */
  override fun invoke(key: Any): Any = defaultContentKey(key)
}
