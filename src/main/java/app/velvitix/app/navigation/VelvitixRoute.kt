/*
 * Marks the app's navigation keys; because the interface is sealed, implementations must sit in
 * this package and module.
 */
package app.velvitix.app.navigation

import androidx.navigation3.runtime.NavKey

sealed interface VelvitixRoute : NavKey
