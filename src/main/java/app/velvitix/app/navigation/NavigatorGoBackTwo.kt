/*
 * Wraps the navigator's goBack as a suspend invokable, called from a coroutine.
 */
package app.velvitix.app.navigation

private class NavigatorGoBackTwo(
  private val navigator: VelvitixNavigator,
) {
  suspend operator fun invoke() {
    navigator.goBack()
  }
}
