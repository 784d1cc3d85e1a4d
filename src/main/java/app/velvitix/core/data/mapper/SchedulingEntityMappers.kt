/*
 * Converts each scheduling row type to its domain model and back, wrapping every outcome in
 * EntityMappingResult instead of throwing. Reading a row first resolves any enum raw value, then
 * mapSchedulingEntity checks that every Instant fits epoch milliseconds, builds the domain object
 * through its createOrNull factory, and accepts it only if copying it back yields an equal entity.
 * Writing runs only the instant check in mapSchedulingDomain before the private toEntityUnchecked
 * copy. Because both directions share those unchecked copies, they decide what counts as a
 * lossless round trip.
 */
package app.velvitix.core.data.mapper

import app.velvitix.core.database.entity.CalendarBlockEntity
import app.velvitix.core.database.entity.ScheduleDayOverrideEntity
import app.velvitix.core.database.entity.ScheduleDayOverrideIntervalEntity
import app.velvitix.core.database.entity.WorkScheduleEntity
import app.velvitix.core.database.entity.WorkScheduleIntervalEntity
import app.velvitix.core.database.entity.WorkScheduleVersionEntity
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.model.ScheduleDayOverride
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval
import app.velvitix.core.domain.model.ScheduleDayOverrideKind
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.model.WorkSchedule
import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.core.domain.model.WorkScheduleVersion

import java.time.Instant

/**
 * Converts the scheduling models between persisted rows and domain models only
 * after every field has been validated.
 *
 * Instants must survive the mapping exactly, and a row must map back to an equal
 * entity. Rejected paths return typed failures instead of silently normalized
 * values. Enum rows use stable raw values and fail for unknown raw values.
 */
fun CalendarBlockEntity.toDomain(): EntityMappingResult<CalendarBlock> =
  mapSchedulingEntity(
    modelType = PersistedModelType.CALENDAR_BLOCK,
    instants = arrayOf(startsAt, endsAt, createdAt, updatedAt, deletedAt),
    createDomain = {
      CalendarBlock.createOrNull(
        id = id,
        title = title,
        note = note,
        startsAt = startsAt,
        endsAt = endsAt,
        isAllDay = isAllDay,
        timeZoneIdentifier = timeZoneIdentifier,
        createdAt = createdAt,
        updatedAt = updatedAt,
        deletedAt = deletedAt,
      )
    },
    isLossless = { domain -> domain.toEntityUnchecked() == this },
  )

/**
 * Writing runs no factory and no round-trip check; it fails only with UnrepresentableInstant, when
 * a timestamp carries sub-millisecond precision or lies outside the Long millisecond range.
 */
fun CalendarBlock.toEntity(): EntityMappingResult<CalendarBlockEntity> =
  mapSchedulingDomain(PersistedModelType.CALENDAR_BLOCK, arrayOf(startsAt, endsAt, createdAt, updatedAt, deletedAt)) {
    toEntityUnchecked()
  }

private fun CalendarBlock.toEntityUnchecked(): CalendarBlockEntity = CalendarBlockEntity(
  id = id,
  title = title,
  note = note,
  startsAt = startsAt,
  endsAt = endsAt,
  isAllDay = isAllDay,
  timeZoneIdentifier = timeZoneIdentifier,
  createdAt = createdAt,
  updatedAt = updatedAt,
  deletedAt = deletedAt,
)

/**
 * A work schedule has no start or end instants, so only the three audit timestamps are checked.
 */
fun WorkScheduleEntity.toDomain(): EntityMappingResult<WorkSchedule> =
  mapSchedulingEntity(
    modelType = PersistedModelType.WORK_SCHEDULE,
    instants = arrayOf(createdAt, updatedAt, deletedAt),
    createDomain = {
      WorkSchedule.createOrNull(
        id = id,
        timeZoneIdentifier = timeZoneIdentifier,
        createdAt = createdAt,
        updatedAt = updatedAt,
        deletedAt = deletedAt,
      )
    },
    isLossless = { domain -> domain.toEntityUnchecked() == this },
  )

fun WorkSchedule.toEntity(): EntityMappingResult<WorkScheduleEntity> =
  mapSchedulingDomain(PersistedModelType.WORK_SCHEDULE, arrayOf(createdAt, updatedAt, deletedAt)) {
    toEntityUnchecked()
  }

private fun WorkSchedule.toEntityUnchecked(): WorkScheduleEntity = WorkScheduleEntity(
  id = id,
  timeZoneIdentifier = timeZoneIdentifier,
  createdAt = createdAt,
  updatedAt = updatedAt,
  deletedAt = deletedAt,
)

/**
 * effectiveFromLocalDate is not an Instant, so the millisecond check skips it and only
 * createOrNull can reject it.
 */
fun WorkScheduleVersionEntity.toDomain(): EntityMappingResult<WorkScheduleVersion> =
  mapSchedulingEntity(
    modelType = PersistedModelType.WORK_SCHEDULE_VERSION,
    instants = arrayOf(createdAt, updatedAt, deletedAt),
    createDomain = {
      WorkScheduleVersion.createOrNull(
        id = id,
        workScheduleId = workScheduleId,
        effectiveFromLocalDate = effectiveFromLocalDate,
        createdAt = createdAt,
        updatedAt = updatedAt,
        deletedAt = deletedAt,
      )
    },
    isLossless = { domain -> domain.toEntityUnchecked() == this },
  )

fun WorkScheduleVersion.toEntity(): EntityMappingResult<WorkScheduleVersionEntity> =
  mapSchedulingDomain(PersistedModelType.WORK_SCHEDULE_VERSION, arrayOf(createdAt, updatedAt, deletedAt)) {
    toEntityUnchecked()
  }

private fun WorkScheduleVersion.toEntityUnchecked(): WorkScheduleVersionEntity = WorkScheduleVersionEntity(
  id = id,
  workScheduleId = workScheduleId,
  effectiveFromLocalDate = effectiveFromLocalDate,
  createdAt = createdAt,
  updatedAt = updatedAt,
  deletedAt = deletedAt,
)

/**
 * The weekday is resolved before anything else, so a row with both an unknown weekday and an
 * unrepresentable timestamp reports UnknownRawValue.
 */
fun WorkScheduleIntervalEntity.toDomain(): EntityMappingResult<WorkScheduleInterval> {
  // A null from fromRawValue leaves the whole function through the elvis return, and no factory is
  // called.
  val weekday = ScheduleWeekday.fromRawValue(weekdayRawValue)
    ?: return unknownSchedulingRawValue(PersistedEnumField.SCHEDULE_WEEKDAY)

  // Any limits on startMinute and endMinute are left to createOrNull; a null result from it
  // becomes InvalidModel.
  return mapSchedulingEntity(
    modelType = PersistedModelType.WORK_SCHEDULE_INTERVAL,
    instants = arrayOf(createdAt, updatedAt, deletedAt),
    createDomain = {
      WorkScheduleInterval.createOrNull(
        id = id,
        scheduleVersionId = scheduleVersionId,
        weekday = weekday,
        startMinute = startMinute,
        endMinute = endMinute,
        createdAt = createdAt,
        updatedAt = updatedAt,
        deletedAt = deletedAt,
      )
    },
    isLossless = { domain -> domain.toEntityUnchecked() == this },
  )
}

fun WorkScheduleInterval.toEntity(): EntityMappingResult<WorkScheduleIntervalEntity> = mapSchedulingDomain(
  modelType = PersistedModelType.WORK_SCHEDULE_INTERVAL,
  instants = arrayOf(createdAt, updatedAt, deletedAt),
) {
  toEntityUnchecked()
}

/**
 * The weekday goes back as its rawValue. If fromRawValue accepts a raw value whose weekday reports
 * a different rawValue, the rebuilt entity differs from the row and reading it yields
 * InvalidModel.
 */
private fun WorkScheduleInterval.toEntityUnchecked(): WorkScheduleIntervalEntity = WorkScheduleIntervalEntity(
  id = id,
  scheduleVersionId = scheduleVersionId,
  weekdayRawValue = weekday.rawValue,
  startMinute = startMinute,
  endMinute = endMinute,
  createdAt = createdAt,
  updatedAt = updatedAt,
  deletedAt = deletedAt,
)

/**
 * The kind follows the same rule as the weekday above: an unknown raw value fails before any
 * timestamp or factory check.
 */
fun ScheduleDayOverrideEntity.toDomain(): EntityMappingResult<ScheduleDayOverride> {
  val kind = ScheduleDayOverrideKind.fromRawValue(kindRawValue)
    ?: return unknownSchedulingRawValue(PersistedEnumField.SCHEDULE_DAY_OVERRIDE_KIND)

  return mapSchedulingEntity(
    modelType = PersistedModelType.SCHEDULE_DAY_OVERRIDE,
    instants = arrayOf(createdAt, updatedAt, deletedAt),
    createDomain = {
      ScheduleDayOverride.createOrNull(
        id = id,
        workScheduleId = workScheduleId,
        localDate = localDate,
        kind = kind,
        createdAt = createdAt,
        updatedAt = updatedAt,
        deletedAt = deletedAt,
      )
    },
    isLossless = { domain -> domain.toEntityUnchecked() == this },
  )
}

/**
 * Like the other writers, this checks only the three timestamps; kind is stored through its
 * rawValue.
 */
fun ScheduleDayOverride.toEntity(): EntityMappingResult<ScheduleDayOverrideEntity> = mapSchedulingDomain(
  modelType = PersistedModelType.SCHEDULE_DAY_OVERRIDE,
  instants = arrayOf(createdAt, updatedAt, deletedAt),
) {
  toEntityUnchecked()
}

private fun ScheduleDayOverride.toEntityUnchecked(): ScheduleDayOverrideEntity = ScheduleDayOverrideEntity(
  id = id,
  workScheduleId = workScheduleId,
  localDate = localDate,
  kindRawValue = kind.rawValue,
  createdAt = createdAt,
  updatedAt = updatedAt,
  deletedAt = deletedAt,
)

/**
 * With no enum field to resolve, this reader can be written as a single expression.
 */
fun ScheduleDayOverrideIntervalEntity.toDomain(): EntityMappingResult<ScheduleDayOverrideInterval> =
  mapSchedulingEntity(
    modelType = PersistedModelType.SCHEDULE_DAY_OVERRIDE_INTERVAL,
    instants = arrayOf(createdAt, updatedAt, deletedAt),
    createDomain = {
      ScheduleDayOverrideInterval.createOrNull(
        id = id,
        dayOverrideId = dayOverrideId,
        startMinute = startMinute,
        endMinute = endMinute,
        createdAt = createdAt,
        updatedAt = updatedAt,
        deletedAt = deletedAt,
      )
    },
    isLossless = { domain -> domain.toEntityUnchecked() == this },
  )

fun ScheduleDayOverrideInterval.toEntity(): EntityMappingResult<ScheduleDayOverrideIntervalEntity> =
  mapSchedulingDomain(PersistedModelType.SCHEDULE_DAY_OVERRIDE_INTERVAL, arrayOf(createdAt, updatedAt, deletedAt)) {
    toEntityUnchecked()
  }

private fun ScheduleDayOverrideInterval.toEntityUnchecked(): ScheduleDayOverrideIntervalEntity =
  ScheduleDayOverrideIntervalEntity(
    id = id,
    dayOverrideId = dayOverrideId,
    startMinute = startMinute,
    endMinute = endMinute,
    createdAt = createdAt,
    updatedAt = updatedAt,
    deletedAt = deletedAt,
  )

/**
 * Shared reader steps, in a fixed order: timestamps first, then the factory, then the round-trip
 * comparison, each with its own failure type.
 */
private inline fun <Domain : Any> mapSchedulingEntity(
  modelType: PersistedModelType,
  instants: Array<Instant?>,
  createDomain: () -> Domain?,
  isLossless: (Domain) -> Boolean,
): EntityMappingResult<Domain> {
  // Checked before the factory so that a precision problem is reported as UnrepresentableInstant
  // rather than as whatever the factory does with the value.
  if (instants.any { !it.isRoomRepresentable() }) {
    return unrepresentableSchedulingInstant(modelType)
  }

  // createOrNull signals a broken invariant with null; that becomes InvalidModel for this model
  // type.
  val domain = createDomain() ?: return invalidSchedulingModel(modelType)
  // Rejects a factory result whose fields differ from the row, so a changed value is reported as
  // InvalidModel instead of being returned silently.
  return if (isLossless(domain)) {
    EntityMappingResult.Success(domain)
  } else {
    invalidSchedulingModel(modelType)
  }
}

/**
 * Shared writer: createEntity runs only after every timestamp has passed the millisecond check.
 */
private inline fun <Entity : Any> mapSchedulingDomain(
  modelType: PersistedModelType,
  instants: Array<Instant?>,
  createEntity: () -> Entity,
): EntityMappingResult<Entity> {
  // Same check as when reading, so an entity produced here will pass that step when read back.
  if (instants.any { !it.isRoomRepresentable() }) {
    return unrepresentableSchedulingInstant(modelType)
  }

  return EntityMappingResult.Success(createEntity())
}

// True when the instant survives a round trip through epoch milliseconds.
private fun Instant?.isRoomRepresentable(): Boolean =
  this == null || try {
    // toEpochMilli drops anything below a millisecond. For example, 1,500 nanoseconds after the
    // epoch becomes 1 ms, which rebuilds as exactly 1,000,000 nanoseconds, so the comparison
    // fails.
    Instant.ofEpochMilli(toEpochMilli()) == this
  } catch (e: ArithmeticException) {
    // toEpochMilli throws ArithmeticException when the millisecond count overflows a Long, as for
    // Instant.MAX; that case counts as unrepresentable instead of propagating.
    false
  }

/**
 * Used both when the factory returns null and when the round trip is not lossless, so callers
 * cannot tell these two cases apart.
 */
private fun invalidSchedulingModel(modelType: PersistedModelType): EntityMappingResult.Failure =
  EntityMappingResult.Failure(EntityMappingError.InvalidModel(modelType))

/**
 * Raised by both the reader and the writer, before any model construction.
 */
private fun unrepresentableSchedulingInstant(modelType: PersistedModelType): EntityMappingResult.Failure =
  EntityMappingResult.Failure(EntityMappingError.UnrepresentableInstant(modelType))

/**
 * Carries only the enum field that failed, not the raw value that was rejected.
 */
private fun unknownSchedulingRawValue(field: PersistedEnumField): EntityMappingResult.Failure =
  EntityMappingResult.Failure(EntityMappingError.UnknownRawValue(field))
