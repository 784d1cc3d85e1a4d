/*
 * Holds an id together with the filename for an account deletion export.
 */
package app.velvitix.feature.account.ui

data class AccountDeletionExportEffect(val id: Long, val filename: String)
