package app.velvitix.feature.accounting.ui

/** Wraps a failed read of the recent operations' clients, appointments and packages. */
internal class AccountingRecentOperationContextReadException(cause: Throwable) : Exception(cause)
