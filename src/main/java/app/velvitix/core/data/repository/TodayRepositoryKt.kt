/*
 * Converts a TodayEntitySnapshot of database rows into a TodayRepositorySnapshot of domain models,
 * and stops at the first list whose mapping fails.
 */
@file:JvmName("TodayRepositoryKt")

package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.domain.scheduling.AppointmentSeriesTailMember

internal fun TodayEntitySnapshot.toDomain(): EntityMappingResult<TodayRepositorySnapshot> {
    // Lists are mapped in the order appointments, clients, packages, usages. A Failure returns at
    // once, so later lists are not mapped and no partial snapshot is built.
    val appointments = when (val result = appointments.mapAllEntities { it.toDomain() }) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    val clients = when (val result = clients.mapAllEntities { it.toDomain() }) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    val packages = when (val result = packages.mapAllEntities { it.toDomain() }) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    val usages = when (val result = usages.mapAllEntities { it.toDomain() }) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }

    // hasLaterOpen is copied as is. Each series tail row becomes an AppointmentSeriesTailMember
    // from its seriesId and startsAt only, with no mapping step that could fail.
    return EntityMappingResult.Success(
        TodayRepositorySnapshot(
            appointments = appointments,
            hasLaterOpen = hasLaterOpen,
            seriesTailMembers = seriesTailRows.map { row ->
                AppointmentSeriesTailMember(
                    seriesId = row.seriesId,
                    startsAt = row.startsAt,
                )
            },
            clients = clients,
            packages = packages,
            usages = usages,
        ),
    )
}
