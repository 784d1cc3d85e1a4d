/*
 * Copies values into a new list and wraps it read-only.
 */
@file:JvmName("AccountingDashboardProjectionKt")

package app.velvitix.feature.accounting.domain

import java.util.Collections

internal fun <T> immutableList(values: Collection<T>): List<T> =
    Collections.unmodifiableList(ArrayList(values))
