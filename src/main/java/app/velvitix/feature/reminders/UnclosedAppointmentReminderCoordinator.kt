/*
 * Keeps one reminder alarm in step with device settings and permission, and handles that alarm
 * when it fires. Both reconcile and onAlarm first read settings into a ReminderState. Blocked
 * cancels the alarm. Unreadable leaves the alarm as it is, or derives the time from the planned
 * delivery. Active schedules the next delivery through the planner. When an alarm fires, the
 * notification is attempted first, and the next alarm is then scheduled in a finally block.
 */
package app.velvitix.feature.reminders

import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.preferences.DeviceSettingsRepository
import app.velvitix.feature.reminders.data.UnclosedAppointmentSource
import app.velvitix.feature.reminders.domain.AppointmentReminderTime
import app.velvitix.feature.reminders.domain.UnclosedAppointmentReminderPlanner
import java.io.IOException
import java.time.Clock
import java.time.DateTimeException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

internal class UnclosedAppointmentReminderCoordinator(
    private val deviceSettingsRepository: DeviceSettingsRepository,
    private val appointmentSource: UnclosedAppointmentSource,
    private val alarmScheduler: UnclosedAppointmentReminderAlarmScheduler,
    private val notifier: UnclosedAppointmentReminderNotifier,
    private val permission: UnclosedAppointmentReminderPermission,
    private val clock: Clock,
    private val zoneIdProvider: ZoneIdProvider,
) {

    /**
     * Применяет активную или блокирующую настройку; если настройки не удалось
     * прочитать, запланированный будильник не меняется.
     */
    suspend fun reconcile() {
        when (val state = readReminderState()) {
            ReminderState.Blocked -> alarmScheduler.cancel()
            ReminderState.Unreadable -> Unit
            is ReminderState.Active -> scheduleNext(
                after = clock.instant(),
                reminderTime = state.reminderTime,
            )
        }
    }

    suspend fun onAlarm(plannedDeliveryAt: Instant?) {
        val wakeAt = clock.instant()
        // A null planned time falls back to the wake-up instant, so open appointments are counted
        // as of the moment the alarm actually fired.
        val deliveryAt = plannedDeliveryAt ?: wakeAt
        val state = readReminderState()
        when (state) {
            ReminderState.Blocked -> {
                alarmScheduler.cancel()
                return
            }
            ReminderState.Unreadable -> {
                // Без настроек время напоминания берётся из запланированного момента доставки.
                reminderTimeOf(plannedDeliveryAt)?.let { reminderTime ->
                    scheduleNext(
                        after = maxOf(wakeAt, deliveryAt),
                        reminderTime = reminderTime,
                    )
                }
                // If the planned time is null or cannot be converted, no new alarm is scheduled.
                return
            }
            is ReminderState.Active -> Unit
        }

        // Rescheduling sits in finally, so an exception from the source or notifier still arms the
        // next alarm before it propagates.
        try {
            showReminderIfAnyOpen(deliveryAt)
        } finally {
            // maxOf starts the search from the later instant: a 09:00 delivery woken at 09:05
            // plans from 09:05, and one woken at 08:58 plans from 09:00.
            scheduleNext(
                after = maxOf(wakeAt, deliveryAt),
                reminderTime = state.reminderTime,
            )
        }
    }

    private suspend fun readReminderState(): ReminderState {
        // CancellationException is rethrown so cancellation is not swallowed. Only IOException
        // maps to Unreadable, and any other exception reaches the caller.
        val settings = try {
            deviceSettingsRepository.settings.first()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: IOException) {
            return ReminderState.Unreadable
        }
        // The enabled flag is checked first, so permission is queried only when reminders are
        // enabled, and either failure means Blocked.
        return if (!settings.areUnclosedAppointmentRemindersEnabled) {
            ReminderState.Blocked
        } else if (!permission.canShowReminders()) {
            ReminderState.Blocked
        } else {
            ReminderState.Active(settings.unclosedAppointmentReminderTime)
        }
    }

    private fun scheduleNext(after: Instant, reminderTime: AppointmentReminderTime) {
        val nextDelivery = UnclosedAppointmentReminderPlanner.nextDeliveryOrNull(
            after = after,
            reminderTime = reminderTime,
            zoneId = zoneIdProvider.currentZoneId(),
        )
        // A null plan cancels the pending alarm rather than leaving an earlier one armed.
        if (nextDelivery == null) {
            alarmScheduler.cancel()
            return
        }
        alarmScheduler.schedule(nextDelivery.deliveryAt)
    }

    private suspend fun showReminderIfAnyOpen(deliveryAt: Instant) {
        val zoneId = zoneIdProvider.currentZoneId()
        // An instant with no date in the current zone skips the notification, but onAlarm still
        // reschedules.
        val deliveryDate = ScheduleDate.fromInstantOrNull(deliveryAt, zoneId) ?: return
        val candidates = appointmentSource.openAppointmentCandidates(deliveryAt)
        // Candidates fetched for the delivery instant are counted again by the planner against
        // that same instant.
        val unclosedCount = UnclosedAppointmentReminderPlanner.unclosedCount(candidates, deliveryAt)
        val notification = UnclosedAppointmentReminderPlanner.notificationOrNull(unclosedCount, deliveryDate)
            ?: return
        notifier.show(notification)
    }

    private fun reminderTimeOf(plannedDeliveryAt: Instant?): AppointmentReminderTime? {
        if (plannedDeliveryAt == null) return null
        return try {
            val localTime = plannedDeliveryAt
                .atZone(zoneIdProvider.currentZoneId())
            // Converts local clock time to minutes since midnight, for example 18:30 gives 18 ×
            // MINUTES_PER_HOUR + 30. The current zone is used, so a zone change after scheduling
            // shifts the result.
            AppointmentReminderTime.createOrNull(localTime.hour * AppointmentReminderTime.MINUTES_PER_HOUR + localTime.minute)
        } catch (_: DateTimeException) {
            null
        }
    }

    /**
     * Outcomes of reading settings. Only Active carries a configured reminder time.
     */
    private sealed interface ReminderState {
        data object Blocked : ReminderState
        data object Unreadable : ReminderState
        data class Active(
            val reminderTime: AppointmentReminderTime,
        ) : ReminderState
    }
}
