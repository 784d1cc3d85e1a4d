package app.velvitix.app.navigation

import androidx.navigation3.runtime.defaultContentKey

object DefaultContentKeyProvider : (Any) -> Any {
  /**
   * Delegates every key to Navigation 3's defaultContentKey with no change.
   */
  override fun invoke(key: Any): Any = defaultContentKey(key)
}
