/*
 * Helpers that copy a list or map and wrap the copy as read-only.
 */
@file:JvmName("ClientAccountingProjectionKt")

package app.velvitix.feature.accounting.domain

import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap

internal fun <T> immutableList(values: List<T>): List<T> =
    Collections.unmodifiableList(ArrayList(values))

/**
 * The `LinkedHashMap` copy keeps the source's iteration order.
 */
internal fun <K, V> immutableMap(values: Map<K, V>): Map<K, V> =
    Collections.unmodifiableMap(LinkedHashMap(values))
