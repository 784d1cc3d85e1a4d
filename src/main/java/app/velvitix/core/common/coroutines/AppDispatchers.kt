/*
 * Bundles the computation and IO coroutine dispatchers so they travel together.
 */
package app.velvitix.core.common.coroutines

import kotlinx.coroutines.CoroutineDispatcher

data class AppDispatchers(
    val computation: CoroutineDispatcher,
    val io: CoroutineDispatcher,
)
