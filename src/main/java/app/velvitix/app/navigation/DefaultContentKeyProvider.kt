package app.velvitix.app.navigation

object DefaultContentKeyProvider : (Any) -> Any {
  /**
   * Uses the key's string form, as Navigation 3's default content key does.
   */
  override fun invoke(key: Any): Any = key.toString()
}
