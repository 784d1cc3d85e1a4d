/*
 * Holds one immutable snapshot of the appointment editor and derives from it what the screen
 * needs: series dates, service suggestions, package options, dirty checks and whether saving is
 * allowed. Edits produce a new state through withDraft, which also drops the validation message by
 * default. normalizedBillingSelection then reconciles the billing option and the chosen package
 * with the packages usable by this client on the draft's start date. The baseline captured when
 * the editor opened is the reference for unsaved changes and for series-wide edits. Every date is
 * resolved in zoneId.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.model.Service
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.MoneyInputPolicy
import app.velvitix.core.domain.money.amountMinorOrNull
import app.velvitix.core.domain.packages.ClientPackageEffectiveState
import app.velvitix.core.domain.scheduling.AppointmentSeriesSchedule
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

data class AppointmentEditorState(
    val mode: AppointmentEditorMode,
    val draft: AppointmentEditorDraft,
    val serviceSearchText: String,
    val isLastServicesSuggestionHidden: Boolean,
    val hasManualDurationOverride: Boolean,
    val hasManualPriceOverride: Boolean,
    val validationMessage: AppointmentEditorValidationMessage?,
    private val activeServices: List<Service>,
    private val packageSnapshots: List<AppointmentPackageSnapshot>,
    private val baseline: AppointmentEditorBaseline?,
    val lastClientServiceSuggestion: LastClientServiceSuggestion?,
    val allowsPackageBilling: Boolean,
    val allowsSeriesCreation: Boolean,
    val canStartSeries: Boolean = false,
    /** Число открытых будущих приёмов серии. */
    val futureOpenFollowingCount: Int = 0,
    val zoneId: ZoneId,
) {
    val countsOnlyNewAppointments: Boolean get() = mode is AppointmentEditorMode.Edit

    /**
     * Изменились поля, общие для всех приёмов серии; `startsAt` и день недели не распространяются.
     */
    val hasSeriesPropagatableChanges: Boolean
        get() {
            // With no baseline there is nothing to compare, so nothing counts as propagatable.
            // Values are compared raw here: changing priceText from "100" to " 100" counts as a
            // change, while hasUnsavedChanges parses the price first.
            val base = baseline?.draft ?: return false
            return base.durationMinutes != draft.durationMinutes ||
                base.serviceLines != draft.serviceLines ||
                base.serviceName != draft.serviceName ||
                base.priceText != draft.priceText ||
                base.note != draft.note
        }

    /** Сохранение редактирования предложит выбрать объём — этот приём или серия. */
    val offersSeriesScopeChoice: Boolean
        get() = allowsSeriesCreation && futureOpenFollowingCount > 0 && hasSeriesPropagatableChanges

    /** День недели даты начала в часовом поясе `zoneId`. */
    val seriesLockedWeekday: ScheduleWeekday? get() = ScheduleDate.fromInstantOrNull(draft.startsAt, zoneId)?.weekday

    /** Дата начала приёма в часовом поясе `zoneId`. */
    val seriesFirstDate: ScheduleDate? get() = ScheduleDate.fromInstantOrNull(draft.startsAt, zoneId)

    /**
     * Upper bound that seriesEndDate clamps against.
     */
    val seriesLatestEndDate: ScheduleDate?
        get() = AppointmentSeriesSchedule.latestEndDateOrNull(draft.startsAt, zoneId)

    /** Конец серии: выбранный или значение по умолчанию от старта, ограниченный первой и последней допустимой датой. */
    val seriesEndDate: ScheduleDate?
        get() {
            val first = seriesFirstDate ?: return null
            val latest = seriesLatestEndDate ?: return null
            // coerceIn throws when the minimum exceeds the maximum, so an empty range returns null
            // instead of reaching it.
            if (first > latest) return null
            // Fallback order is the user's repeatEndDate, then the schedule default, then latest.
            // The result is clamped, so a chosen end before the first date becomes the first date.
            return (draft.repeatEndDate ?: AppointmentSeriesSchedule.defaultEndDateOrNull(draft.startsAt, zoneId) ?: latest)
                .coerceIn(first, latest)
        }

    val seriesStartDates: List<Instant>
        get() {
            // Returns an empty list both when series creation is unavailable and when repeating is
            // off; callers cannot tell these cases apart from the result.
            if (!isSeriesCreationAvailable || !draft.isRepeating) return emptyList()

            return AppointmentSeriesSchedule.startDates(
                firstStartsAt = draft.startsAt,
                weekdays = draft.repeatWeekdays,
                endDate = seriesEndDate,
                zoneId = zoneId,
            )
        }

    /**
     * allowsSeriesCreation is always required. On top of that, creating for a client suffices, and
     * any other mode needs canStartSeries.
     */
    val isSeriesCreationAvailable: Boolean
        get() = allowsSeriesCreation && (mode is AppointmentEditorMode.CreateForClient || canStartSeries)

    /**
     * Recomputes seriesStartDates, and therefore the whole schedule, on each read.
     */
    val isSeriesTruncated: Boolean get() = isSeriesTruncated(seriesStartDates)

    /** Обрезана ли серия с заданными датами начала. */
    fun isSeriesTruncated(startDates: List<Instant>): Boolean = AppointmentSeriesSchedule.isTruncated(
        firstStartsAt = draft.startsAt,
        startDates = startDates,
        weekdays = draft.repeatWeekdays,
        endDate = seriesEndDate,
        zoneId = zoneId,
    )

    /** Сколько приёмов заданной серии покрывает выбранный пакет; `null`, если оплата не пакетом или пакет не найден. */
    fun seriesPackageCoveredCount(startDates: List<Instant>): Int? {
        // Counts only the dates that fall inside the package's usage period and ignores remaining
        // units. For example, with four weekly starts and a package valid through the third, the
        // result is 3.
        if (draft.billingOption != AppointmentBillingOption.PACKAGE) return null
        val packageId = draft.selectedPackageId ?: return null
        val clientPackage = packageSnapshots.firstOrNull { it.clientPackage.id == packageId }?.clientPackage
            ?: return null
        return startDates.count { start -> clientPackage.includesUsageDate(start, zoneId) }
    }

    val normalizedServiceSearchText: String get() = DomainText.trimWhitespaceAndNewlines(serviceSearchText)

    val serviceSuggestions: List<Service>
        get() {
            // The query is trimmed first, so a blank or whitespace-only search shows no
            // suggestions.
            val query = normalizedServiceSearchText
            if (query.isEmpty()) return emptyList()

            // Services already on the draft are excluded by id, and lines without a serviceId
            // exclude nothing. Matches are case-insensitive substrings, kept in activeServices
            // order and capped at MAXIMUM_SERVICE_SUGGESTIONS.
            val selectedIds = draft.serviceLines.mapNotNull { it.serviceId }.toSet()
            return activeServices.asSequence()
                .filterNot { it.id in selectedIds }
                .filter { it.title.contains(query, ignoreCase = true) }
                .take(MAXIMUM_SERVICE_SUGGESTIONS)
                .toList()
        }

    val canAddTypedService: Boolean
        get() {
            val query = normalizedServiceSearchText
            if (query.isEmpty()) return false
            // A typed title is offered as a new service only if it matches, ignoring case, neither
            // an existing line nor an active service. Typing "Manicure" when an active "manicure"
            // exists returns false, so the user picks the suggestion instead.
            if (draft.serviceLines.any { it.title.equals(query, ignoreCase = true) }) return false
            return activeServices.none { it.title.equals(query, ignoreCase = true) }
        }

    val shouldShowLastServicesSuggestion: Boolean
        get() = mode is AppointmentEditorMode.CreateForClient &&
            !isLastServicesSuggestionHidden &&
            draft.serviceLines.isEmpty() &&
            lastClientServiceSuggestion != null

    val packageSelectionOptions: List<AppointmentPackageOption>
        get() {
            val availablePackages = availablePackageSnapshots()
            // In Edit mode the appointment's original package goes first even when it is no longer
            // available. The current choice therefore stays visible and is marked
            // INITIAL_SELECTION_UNAVAILABLE, because its id is missing from selectableIds.
            val selectableSnapshots = availablePackages.toMutableList()
            currentPackageForEditing()?.let { current ->
                if (selectableSnapshots.none { it.clientPackage.id == current.clientPackage.id }) {
                    selectableSnapshots.add(0, current)
                }
            }

            val selectableIds = availablePackages.map { it.clientPackage.id }.toSet()
            return selectableSnapshots.map { snapshot ->
                AppointmentPackageOption(
                    packageId = snapshot.clientPackage.id,
                    title = snapshot.clientPackage.title,
                    totalUnits = snapshot.clientPackage.totalUnits,
                    remainingUnits = snapshot.balance?.remainingUnits,
                    availability = if (snapshot.clientPackage.id in selectableIds) {
                        AppointmentPackageAvailability.AVAILABLE
                    } else {
                        AppointmentPackageAvailability.INITIAL_SELECTION_UNAVAILABLE
                    },
                )
            }
        }

    /**
     * When creating, the picker always appears if package billing is allowed. When editing, it
     * appears only if at least one package option exists.
     */
    val shouldShowBillingOptionPicker: Boolean
        get() = allowsPackageBilling &&
            (mode is AppointmentEditorMode.CreateForClient || packageSelectionOptions.isNotEmpty())

    val packageEmptyReason: AppointmentPackageEmptyReason?
        get() = when {
            draft.billingOption != AppointmentBillingOption.PACKAGE -> null
            packageSelectionOptions.isNotEmpty() -> null
            // In Edit mode the original package would have been inserted into the options, so an
            // empty list here means it is missing from the snapshots.
            mode is AppointmentEditorMode.Edit && baseline?.initialPackageId != null ->
                AppointmentPackageEmptyReason.INITIAL_SELECTION_UNAVAILABLE
            else -> AppointmentPackageEmptyReason.NO_AVAILABLE_PACKAGES
        }

    val hasUnsavedChanges: Boolean
        get() {
            // Without a baseline every state counts as unsaved.
            val initial = baseline ?: return true
            return draft.startsAt != initial.draft.startsAt ||
                draft.durationMinutes != initial.draft.durationMinutes ||
                draft.serviceLines != initial.draft.serviceLines ||
                effectiveServiceName(draft) != effectiveServiceName(initial.draft) ||
                hasPriceChanges(initial) ||
                DomainText.optional(draft.note) != DomainText.optional(initial.draft.note) ||
                draft.billingOption != initial.initialBillingOption ||
                effectiveSelectedPackageId(draft) != initial.effectivePackageId ||
                draft.isRepeating != initial.draft.isRepeating ||
                draft.repeatWeekdays != initial.draft.repeatWeekdays ||
                draft.repeatEndDate != initial.draft.repeatEndDate
        }

    /**
     * Creation can always be submitted, while an edit needs at least one change.
     */
    val canSubmit: Boolean
        get() = mode is AppointmentEditorMode.CreateForClient || hasUnsavedChanges

    /**
     * Checks run in order. If package billing is not allowed, the draft switches to PRICE with no
     * package. PRICE billing is left alone. With no options, creation keeps PACKAGE with no
     * package so packageEmptyReason can explain it, while editing falls back to PRICE. A missing
     * or unsavable selection becomes the first option, which in Edit mode may be the original
     * package.
     */
    internal fun normalizedBillingSelection(): AppointmentEditorState {
        if (!allowsPackageBilling) {
            return withDraft(
                draft.copy(
                    billingOption = AppointmentBillingOption.PRICE,
                    selectedPackageId = null,
                ),
            )
        }
        if (draft.billingOption != AppointmentBillingOption.PACKAGE) return this

        val selectableOptions = packageSelectionOptions
        if (selectableOptions.isEmpty()) {
            return if (mode is AppointmentEditorMode.CreateForClient) {
                withDraft(draft.copy(selectedPackageId = null))
            } else {
                withDraft(
                    draft.copy(
                        billingOption = AppointmentBillingOption.PRICE,
                        selectedPackageId = null,
                    ),
                )
            }
        }

        val selectedPackageId = draft.selectedPackageId
        if (selectedPackageId == null || !canSavePackageSelection(selectedPackageId)) {
            return withDraft(
                draft.copy(selectedPackageId = selectableOptions.first().packageId),
            )
        }

        return this
    }

    /**
     * Requires the package to belong to this client and to cover the draft's start date. Beyond
     * that it must be currently available, or, in Edit mode, be the original package; the original
     * may be kept even when it is not ACTIVE, as long as it still covers the date.
     */
    internal fun canSavePackageSelection(packageId: UUID): Boolean {
        val candidate = packageSnapshots.firstOrNull { it.clientPackage.id == packageId }
            ?.clientPackage ?: return false
        if (candidate.clientId != mode.clientId) return false
        if (!candidate.includesUsageDate(draft.startsAt, zoneId)) return false
        return availablePackageSnapshots().any { it.clientPackage.id == packageId } ||
            (mode is AppointmentEditorMode.Edit && packageId == baseline?.initialPackageId)
    }

    internal fun activeService(serviceId: UUID): Service? = activeServices.firstOrNull { it.id == serviceId }

    internal fun exactActiveService(title: String): Service? =
        activeServices.firstOrNull { it.title.equals(title, ignoreCase = true) }

    /**
     * With the default clearValidation, any draft change removes the shown validation message.
     */
    internal fun withDraft(
        value: AppointmentEditorDraft,
        clearValidation: Boolean = true,
    ): AppointmentEditorState = copy(
        draft = value,
        validationMessage = if (clearValidation) null else validationMessage,
    )

    /**
     * A package is usable only when all three hold: it belongs to this client, its usage period
     * covers startsAt, and its effective state is ACTIVE.
     */
    private fun availablePackageSnapshots(): List<AppointmentPackageSnapshot> {
        val clientId = mode.clientId
        return packageSnapshots.filter { snapshot ->
            snapshot.clientPackage.clientId == clientId &&
                snapshot.clientPackage.includesUsageDate(draft.startsAt, zoneId) &&
                snapshot.effectiveState == ClientPackageEffectiveState.ACTIVE
        }
    }

    private fun currentPackageForEditing(): AppointmentPackageSnapshot? {
        if (mode !is AppointmentEditorMode.Edit) return null
        val initialPackageId = baseline?.initialPackageId ?: return null
        return packageSnapshots.firstOrNull {
            it.clientPackage.id == initialPackageId &&
                it.clientPackage.clientId == mode.clientId
        }
    }

    private fun hasPriceChanges(initial: AppointmentEditorBaseline): Boolean {
        // Price edits only matter when both the current and the initial billing are PRICE; under
        // package billing the price text is ignored.
        if (
            draft.billingOption != AppointmentBillingOption.PRICE ||
            initial.initialBillingOption != AppointmentBillingOption.PRICE
        ) return false
        if (draft.priceText == initial.draft.priceText) return false

        val rawPrice = DomainText.trimWhitespaceAndNewlines(draft.priceText)
        // Clearing the text is a change only if the baseline had a price.
        if (rawPrice.isEmpty()) return initial.initialPriceMinor != null

        val parsed = MoneyInputParser.parseRublesMinorResult(
            text = rawPrice,
            policy = MoneyInputPolicy.NON_NEGATIVE,
        ).amountMinorOrNull
        // Unparsable or negative text always counts as a change, as does any price added to a
        // baseline without one. Text that parses to the same minor amount as the baseline, for
        // example 10000 both before and after, is not a change.
        return parsed == null || initial.initialPriceMinor == null || parsed != initial.initialPriceMinor
    }

    /**
     * A name derived from the service lines takes precedence over the free-text serviceName.
     */
    private fun effectiveServiceName(draft: AppointmentEditorDraft): String? =
        AppointmentServiceRules.appointmentServiceName(draft.serviceLines) ?: DomainText.optional(draft.serviceName)

    private fun effectiveSelectedPackageId(draft: AppointmentEditorDraft): UUID? =
        draft.selectedPackageId.takeIf { draft.billingOption == AppointmentBillingOption.PACKAGE }

    private companion object {
        const val MAXIMUM_SERVICE_SUGGESTIONS = 5
    }
}
