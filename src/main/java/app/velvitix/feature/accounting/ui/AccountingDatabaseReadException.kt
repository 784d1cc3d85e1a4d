package app.velvitix.feature.accounting.ui

/** Wraps a failed dashboard query, so the log names the dashboard read as the failing step. */
internal class AccountingDatabaseReadException(cause: Throwable) : Exception(cause)
