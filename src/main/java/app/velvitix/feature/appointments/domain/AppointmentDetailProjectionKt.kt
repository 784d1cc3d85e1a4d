/*
 * Top-level helpers that copy a collection into a read-only list or set.
 */
@file:JvmName("AppointmentDetailProjectionKt")

package app.velvitix.feature.appointments.domain

import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashSet

/**
 * Copies first, so later changes to values do not show in the returned list.
 */
internal fun <T> immutableList(values: Collection<T>): List<T> = Collections.unmodifiableList(ArrayList(values))

// Keeps the insertion order of the given values.
internal fun <T> immutableSet(values: Collection<T>): Set<T> = Collections.unmodifiableSet(LinkedHashSet(values))
