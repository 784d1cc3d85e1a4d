package app.velvitix.feature.account.ui

internal suspend fun AccountAccessStateHolder.startAction(
        operation: suspend () -> Unit,
    ) {
        // Runs the operation on the caller's coroutine, adding no error handling.
        operation()
    }
