/*
 * Fixes the JVM facade class name holding the shallow, unmodifiable list copy helper.
 */
@file:JvmName("BackupRestoreEntityPlanKt")

package app.velvitix.core.backup.mapping

import java.util.ArrayList
import java.util.Collections

internal fun <T> List<T>.immutableCopy(): List<T> =
    Collections.unmodifiableList(ArrayList(this))
