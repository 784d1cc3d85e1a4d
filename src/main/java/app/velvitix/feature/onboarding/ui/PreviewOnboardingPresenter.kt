/*
 * A stateless OnboardingPresenter whose state flow stays at OnboardingUiState.Loading and whose
 * every action method returns Unit without doing anything. No locale, schedule edit, navigation or
 * import count reaches any state, so a screen bound to it always renders the loading state.
 * Because it is a singleton object, every caller shares the same flow instance, and nothing ever
 * changes it.
 */
package app.velvitix.feature.onboarding.ui

import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.presentation.time.TimeOfDayFormat

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewOnboardingPresenter : OnboardingPresenter {
    /**
     * Exposed only as StateFlow, so callers cannot emit into it. Nothing in this object writes to
     * the backing MutableStateFlow, so its value stays Loading.
     */
    override val onboardingState: StateFlow<OnboardingUiState> =
        MutableStateFlow(OnboardingUiState.Loading)

    override fun updatePresentationContext(
        locale: Locale,
        timeOfDay: TimeOfDayFormat,
    ) = Unit

    override fun retry() = Unit
    override fun next() = Unit
    override fun previous() = Unit
    override fun skip() = Unit
    override fun complete() = Unit
    override fun dismissCompletionError() = Unit
    override fun setClientPackagesEnabled(enabled: Boolean) = Unit
    override fun setExpensesEnabled(enabled: Boolean) = Unit
    override fun setWorkScheduleEnabled(enabled: Boolean) = Unit
    override fun openUserGuide() = Unit
    override fun closeUserGuide() = Unit
    override fun openContactImport() = Unit
    override fun closeContactImport() = Unit
    override fun openWorkScheduleEditor() = Unit
    override fun closeWorkScheduleEditor() = Unit
    override fun saveWorkScheduleEditor() = Unit
    override fun dismissScheduleConflicts() = Unit
    override fun confirmScheduleConflicts() = Unit
    override fun updateWorkScheduleEffectiveDate(value: ScheduleDate) = Unit
    override fun updateWorkScheduleDayEnabled(
        weekday: ScheduleWeekday,
        enabled: Boolean,
    ) = Unit

    override fun addWorkScheduleInterval(weekday: ScheduleWeekday) = Unit
    override fun updateWorkScheduleIntervalStart(
        weekday: ScheduleWeekday,
        intervalId: UUID,
        minute: Int,
    ) = Unit

    override fun updateWorkScheduleIntervalEnd(
        weekday: ScheduleWeekday,
        intervalId: UUID,
        minute: Int,
    ) = Unit

    override fun makeWorkScheduleIntervalEndEditable(
        weekday: ScheduleWeekday,
        intervalId: UUID,
    ) = Unit

    override fun deleteWorkScheduleInterval(
        weekday: ScheduleWeekday,
        intervalId: UUID,
    ) = Unit

    override fun recordImportedClients(count: Int) = Unit
}
