package app.velvitix.feature.selfupdate

import java.util.concurrent.CancellationException

/**
 * Turns any exception into null but rethrows cancellation, so a cancelled coroutine stops instead
 * of being read as a failed step.
 */
private inline fun <T> attempt(block: () -> T?): T? =
    try {
        block()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        null
    }
