/*
 * Holds a private reference to the date property of DayAvailability, usable as a key.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.scheduling.DayAvailability
import app.velvitix.core.domain.scheduling.ScheduleDate
import kotlin.reflect.KProperty1

private val dayAvailabilityDate: KProperty1<DayAvailability, ScheduleDate> = DayAvailability::date
