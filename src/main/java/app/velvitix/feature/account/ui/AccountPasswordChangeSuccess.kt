/*
 * Holds one Long id, and data class equality compares that id alone.
 */
package app.velvitix.feature.account.ui

data class AccountPasswordChangeSuccess(val id: Long)
