package app.velvitix.feature.clients.platform

import android.database.Cursor

/**
 * getColumnIndex returns -1 for an absent column, which becomes null here.
 */
private fun Cursor.column(name: String): Int? =
    getColumnIndex(name).takeIf { index -> index >= 0 }

private fun Cursor.safeString(column: Int): String? =
    if (isNull(column)) null else getString(column)

private fun Cursor.safeInt(column: Int): Int? =
    if (isNull(column)) null else getInt(column)

/**
 * Null passes; only text longer than maxLength fails.
 */
private fun String?.isSafeText(maxLength: Int): Boolean =
    this == null || this.length <= maxLength
