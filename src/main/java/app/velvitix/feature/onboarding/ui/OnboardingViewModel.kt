/*
 * Exposes the onboarding flow as an Android ViewModel by forwarding the state flow and every
 * presenter call to one OnboardingStateHolder built in its constructor. The holder receives
 * viewModelScope, so coroutines it launches there are cancelled when this ViewModel is cleared. It
 * also receives a time-of-day format derived from the constructor's locale and 24-hour flag. The
 * companion factory wraps the schedule mutations in a DefaultOnboardingScheduleCommitter and gives
 * the holder saved state backed by this ViewModel's SavedStateHandle.
 */
package app.velvitix.feature.onboarding.ui

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.velvitix.app.environment.DeviceSettingsPresenter
import app.velvitix.core.common.id.UuidGenerator
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.preferences.DeviceSettingsRepository
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.core.presentation.time.TimeOfDayFormat
import app.velvitix.feature.scheduling.data.SchedulingWarningDetailsSource
import app.velvitix.feature.scheduling.data.WorkScheduleMutations

import java.time.Clock
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.flow.StateFlow

/**
 * The constructor arguments are not kept as properties. They are only handed to the holder, which
 * owns the state and the logic.
 */
class OnboardingViewModel(
    deviceSettingsPresenter: DeviceSettingsPresenter,
    deviceSettingsRepository: DeviceSettingsRepository,
    scheduleCommitter: OnboardingScheduleCommitter,
    warningDetailsSource: SchedulingWarningDetailsSource,
    uuidGenerator: UuidGenerator,
    clock: Clock,
    zoneIdProvider: ZoneIdProvider,
    locale: Locale,
    is24Hour: Boolean,
    savedState: OnboardingSavedState,
) : ViewModel(), OnboardingPresenter {
    /**
     * The holder is built during construction, so it is bound to this instance's viewModelScope
     * from the start. Its first time format comes from the constructor's locale and is24Hour.
     */
    private val holder = OnboardingStateHolder(
        deviceSettingsPresenter,
        deviceSettingsRepository,
        scheduleCommitter,
        warningDetailsSource,
        uuidGenerator,
        clock,
        zoneIdProvider,
        locale,
        systemTimeOfDayFormat(locale, is24Hour),
        viewModelScope,
        savedState,
    )

    /**
     * This is the holder's own flow object, so collectors observe the holder's state directly with
     * no extra layer in between.
     */
    override val onboardingState: StateFlow<OnboardingUiState> = holder.onboardingState

    /**
     * Passes a locale and time format chosen by the caller to the holder, separately from the ones
     * given at construction.
     */
    override fun updatePresentationContext(locale: Locale, timeOfDay: TimeOfDayFormat) =
        holder.updatePresentationContext(locale, timeOfDay)

    /**
     * Each action below delegates unchanged to the holder. This class adds no checks of its own;
     * gates such as canSkip are exposed on the Ready state.
     */
    override fun next() = holder.next()
    override fun previous() = holder.previous()
    override fun skip() = holder.skip()
    override fun complete() = holder.complete()
    override fun setClientPackagesEnabled(enabled: Boolean) = holder.setClientPackagesEnabled(enabled)
    override fun setExpensesEnabled(enabled: Boolean) = holder.setExpensesEnabled(enabled)
    override fun setWorkScheduleEnabled(enabled: Boolean) = holder.setWorkScheduleEnabled(enabled)
    override fun openWorkScheduleEditor() = holder.openWorkScheduleEditor()
    override fun closeWorkScheduleEditor() = holder.closeWorkScheduleEditor()
    override fun saveWorkScheduleEditor() = holder.saveWorkScheduleEditor()
    override fun updateWorkScheduleEffectiveDate(value: ScheduleDate) =
        holder.updateWorkScheduleEffectiveDate(value)
    override fun updateWorkScheduleDayEnabled(weekday: ScheduleWeekday, enabled: Boolean) =
        holder.updateWorkScheduleDayEnabled(weekday, enabled)
    /**
     * Interval edits name a weekday plus the interval's UUID, and the minute value reaches the
     * holder without any range check here.
     */
    override fun updateWorkScheduleIntervalStart(weekday: ScheduleWeekday, intervalId: UUID, minute: Int) =
        holder.updateWorkScheduleIntervalStart(weekday, intervalId, minute)
    override fun updateWorkScheduleIntervalEnd(weekday: ScheduleWeekday, intervalId: UUID, minute: Int) =
        holder.updateWorkScheduleIntervalEnd(weekday, intervalId, minute)
    override fun makeWorkScheduleIntervalEndEditable(weekday: ScheduleWeekday, intervalId: UUID) =
        holder.makeWorkScheduleIntervalEndEditable(weekday, intervalId)
    override fun addWorkScheduleInterval(weekday: ScheduleWeekday) = holder.addWorkScheduleInterval(weekday)
    override fun deleteWorkScheduleInterval(weekday: ScheduleWeekday, intervalId: UUID) =
        holder.deleteWorkScheduleInterval(weekday, intervalId)
    override fun openContactImport() = holder.openContactImport()
    override fun closeContactImport() = holder.closeContactImport()
    override fun recordImportedClients(count: Int) = holder.recordImportedClients(count)
    override fun openUserGuide() = holder.openUserGuide()
    override fun closeUserGuide() = holder.closeUserGuide()
    override fun confirmScheduleConflicts() = holder.confirmScheduleConflicts()
    override fun dismissScheduleConflicts() = holder.dismissScheduleConflicts()
    override fun dismissCompletionError() = holder.dismissCompletionError()
    override fun retry() = holder.retry()

    companion object {
        // Takes WorkScheduleMutations rather than a committer and wraps it itself, so callers
        // never build the committer. The saved-state store is created here too, not passed in.
        fun factory(
            deviceSettingsPresenter: DeviceSettingsPresenter,
            deviceSettingsRepository: DeviceSettingsRepository,
            workScheduleMutations: WorkScheduleMutations,
            warningDetailsSource: SchedulingWarningDetailsSource,
            uuidGenerator: UuidGenerator,
            clock: Clock,
            zoneIdProvider: ZoneIdProvider,
            locale: Locale,
            is24Hour: Boolean,
        ): ViewModelProvider.Factory = viewModelFactory {
            // initializer runs when the provider first creates the ViewModel for its owner.
            // createSavedStateHandle reads from that creation's extras, which is why it is called
            // inside this block.
            initializer {
                OnboardingViewModel(
                    deviceSettingsPresenter = deviceSettingsPresenter,
                    deviceSettingsRepository = deviceSettingsRepository,
                    scheduleCommitter = DefaultOnboardingScheduleCommitter(workScheduleMutations),
                    warningDetailsSource = warningDetailsSource,
                    uuidGenerator = uuidGenerator,
                    clock = clock,
                    zoneIdProvider = zoneIdProvider,
                    locale = locale,
                    is24Hour = is24Hour,
                    savedState = SavedStateHandleOnboardingSavedState(createSavedStateHandle()),
                )
            }
        }
    }
}
