/*
 * awaitSettled suspends until the state is no longer Loading. schedulingZoneIdOrNull returns null
 * for a zone ID that ZoneId.of rejects.
 */
@file:JvmName("SchedulingReadStateHolderKt")

package app.velvitix.feature.scheduling.ui

import java.time.ZoneId
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

suspend fun StateFlow<SchedulingSnapshotState>.awaitSettled(): SchedulingSnapshotState =
    if (value !is SchedulingSnapshotState.Loading) value else first { state -> state !is SchedulingSnapshotState.Loading }

fun schedulingZoneIdOrNull(value: String): ZoneId? = runCatching { ZoneId.of(value) }.getOrNull()
