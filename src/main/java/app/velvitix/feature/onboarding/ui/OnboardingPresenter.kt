/*
 * Sets the contract between the onboarding UI and its logic: screens observe one state stream and
 * report user actions as calls. The calls cover step navigation, preference toggles, contact
 * import, the user guide, completion with retry, and an embedded work schedule editor.
 */
package app.velvitix.feature.onboarding.ui

import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.presentation.time.TimeOfDayFormat
import kotlinx.coroutines.flow.StateFlow
import java.util.Locale
import java.util.UUID

interface OnboardingPresenter {
    /**
     * A read-only stream, so callers watch for changes and act only through the methods below.
     */
    val onboardingState: StateFlow<OnboardingUiState>

    fun next()
    fun previous()
    fun skip()
    fun updatePresentationContext(locale: Locale, timeOfDay: TimeOfDayFormat)
    fun complete()
    fun retry()
    fun dismissCompletionError()
    /**
     * Takes a count that maps to importedClientCount in both the local and the saved state.
     */
    fun recordImportedClients(count: Int)
    fun openContactImport()
    fun closeUserGuide()
    fun closeContactImport()
    fun setClientPackagesEnabled(enabled: Boolean)
    fun setExpensesEnabled(enabled: Boolean)
    fun setWorkScheduleEnabled(enabled: Boolean)
    fun openWorkScheduleEditor()
    fun closeWorkScheduleEditor()
    fun dismissScheduleConflicts()
    fun confirmScheduleConflicts()
    fun updateWorkScheduleEffectiveDate(value: ScheduleDate)
    fun updateWorkScheduleDayEnabled(weekday: ScheduleWeekday, enabled: Boolean)
    fun addWorkScheduleInterval(weekday: ScheduleWeekday)
    /**
     * Intervals are addressed by weekday together with their UUID.
     */
    fun makeWorkScheduleIntervalEndEditable(
        weekday: ScheduleWeekday,
        intervalId: UUID
    )
    fun updateWorkScheduleIntervalStart(
        weekday: ScheduleWeekday,
        intervalId: UUID,
        minute: Int
    )
    fun updateWorkScheduleIntervalEnd(
        weekday: ScheduleWeekday,
        intervalId: UUID,
        minute: Int
    )
    fun deleteWorkScheduleInterval(
        weekday: ScheduleWeekday,
        intervalId: UUID
    )
    fun saveWorkScheduleEditor()
    fun openUserGuide()
}
