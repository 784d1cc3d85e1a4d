/*
 * Builds and updates the appointment editor's state without holding any state of its own. create
 * and edit build an initial AppointmentEditorState from an AppointmentEditorContext, and a
 * restored draft, when given, takes the place of the computed draft. reduce maps each
 * AppointmentEditorEvent to a new state with an optional effect. Every change to the service lines
 * goes through updateServiceLines, which recomputes the name, and also the duration and price
 * unless the user has overridden them. submit validates duration, price and package, then emits
 * Submit, SubmitSeries or Dismiss. A client change emits ChangeClient carrying restoredDraft() so
 * a later create can take the input back.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.MoneyInputPolicy
import app.velvitix.core.domain.money.MoneyInputText
import app.velvitix.core.domain.money.amountMinorOrNull
import app.velvitix.core.domain.scheduling.AppointmentSeriesActionAvailability
import app.velvitix.core.domain.scheduling.AppointmentSeriesMembership
import java.time.Instant
import java.util.UUID

/**
 * Keeps only the draft, the search text and the three flags. The validation message, services,
 * package snapshots and baseline are rebuilt by create or edit from the new context.
 */
fun AppointmentEditorState.restoredDraft(): AppointmentEditorRestoredDraft {
    return AppointmentEditorRestoredDraft(
        draft = draft,
        serviceSearchText = serviceSearchText,
        isLastServicesSuggestionHidden = isLastServicesSuggestionHidden,
        hasManualDurationOverride = hasManualDurationOverride,
        hasManualPriceOverride = hasManualPriceOverride,
    )
}

/**
 * Every new appointment id and service line id comes from these injected generators.
 */
class AppointmentEditorReducer(
    private val newAppointmentId: () -> UUID = UUID::randomUUID,
    private val newLineId: () -> UUID = UUID::randomUUID,
) {
    /**
     * The appointmentId default calls newAppointmentId() each time create is called without an id.
     * Like edit, the state goes through normalizedBillingSelection before it is returned.
     */
    fun create(
        context: AppointmentEditorContext,
        startsAt: Instant,
        durationMinutes: Int = DomainValueLimits.DEFAULT_APPOINTMENT_DURATION_MINUTES,
        restoredDraft: AppointmentEditorRestoredDraft? = null,
        cancellationCheckpoint: () -> Unit = {},
        appointmentId: UUID = newAppointmentId(),
    ): AppointmentEditorState {
        // This single value is both the fallback draft and the baseline draft, so with nothing
        // restored the two start out equal.
        val defaultDraft = AppointmentEditorDraft(startsAt, durationMinutes)
        return AppointmentEditorState(
            mode = AppointmentEditorMode.CreateForClient(context.clientId, appointmentId),
            draft = restoredDraft?.draft ?: defaultDraft,
            serviceSearchText = restoredDraft?.serviceSearchText.orEmpty(),
            isLastServicesSuggestionHidden = restoredDraft?.isLastServicesSuggestionHidden ?: false,
            hasManualDurationOverride = restoredDraft?.hasManualDurationOverride ?: false,
            hasManualPriceOverride = restoredDraft?.hasManualPriceOverride ?: false,
            validationMessage = null,
            activeServices = AppointmentServiceRules.activeServices(
                context.services,
                context.locale,
                cancellationCheckpoint,
            ),
            packageSnapshots = context.packageSnapshots(cancellationCheckpoint),
            baseline = if (restoredDraft == null) {
                AppointmentEditorBaseline(
                    defaultDraft,
                    AppointmentBillingOption.PRICE,
                    null,
                    null,
                )
            } else {
                // When a draft is restored, no baseline is recorded.
                null
            },
            lastClientServiceSuggestion = AppointmentServiceRules.lastClientServiceSuggestion(
                context.clientId,
                context.appointments,
                context.serviceLines,
                newLineId,
                cancellationCheckpoint = cancellationCheckpoint,
            ),
            allowsPackageBilling = context.allowsPackageBilling,
            allowsSeriesCreation = context.allowsSeriesCreation,
            zoneId = context.zoneId,
        ).normalizedBillingSelection()
    }

    /**
     * Rebuilds the draft from the stored appointment, and this draft becomes the baseline even
     * when a restored draft is shown. Restored edits therefore still differ from the baseline. The
     * last-services suggestion is never offered here.
     */
    fun edit(
        context: AppointmentEditorContext,
        appointment: Appointment,
        now: Instant,
        restoredDraft: AppointmentEditorRestoredDraft? = null,
        cancellationCheckpoint: () -> Unit = {},
    ): AppointmentEditorState {
        // Throws IllegalArgumentException when the appointment's client differs from the context's
        // client.
        require(appointment.clientId == context.clientId) {
            "appointment and editor context must belong to the same client"
        }
        val activeServices = AppointmentServiceRules.activeServices(
            context.services,
            context.locale,
            cancellationCheckpoint,
        )
        // The restored first line id is reused only when the appointment has no stored service lines.
        val preservedLineId = context.serviceLines
            .none { line -> line.appointmentId == appointment.id }
            .takeIf { it }
            ?.let { restoredDraft?.draft?.serviceLines?.firstOrNull()?.id }
        // When the appointment has stored lines, preservedLineId is null and ids come from
        // newLineId. Example: no stored lines, and a restored draft whose first line id is X; the
        // generator then returns X.
        val lines = AppointmentServiceRules.lineDrafts(
            appointment,
            context.serviceLines,
            { preservedLineId ?: newLineId() },
            cancellationCheckpoint,
        )
        // The billing option follows whether the appointment has a planned package.
        val billingOption = if (appointment.plannedPackageId == null) {
            AppointmentBillingOption.PRICE
        } else {
            AppointmentBillingOption.PACKAGE
        }
        // serviceName prefers the name derived from the lines, then the stored name, then the
        // empty string.
        val draft = AppointmentEditorDraft(
            startsAt = appointment.startsAt,
            durationMinutes = appointment.durationMinutes,
            serviceLines = lines,
            serviceName = AppointmentServiceRules.appointmentServiceName(lines)
                ?: appointment.serviceName.orEmpty(),
            priceText = MoneyInputText.rubles(appointment.priceMinor),
            note = appointment.note.orEmpty(),
            billingOption = billingOption,
            selectedPackageId = appointment.plannedPackageId,
        )
        // Without a restored draft, a value counts as manually overridden when there are lines and
        // their total differs from the stored value. Example: lines totalling 60 minutes on an
        // appointment stored at 90 minutes set hasManualDurationOverride to true, so later line
        // edits keep the 90. With no lines, both flags start false.
        return AppointmentEditorState(
            mode = AppointmentEditorMode.Edit(appointment.id, appointment.clientId),
            draft = restoredDraft?.draft ?: draft,
            serviceSearchText = restoredDraft?.serviceSearchText.orEmpty(),
            isLastServicesSuggestionHidden = restoredDraft?.isLastServicesSuggestionHidden ?: false,
            hasManualDurationOverride = restoredDraft?.hasManualDurationOverride
                ?: (
                    lines.isNotEmpty() &&
                    AppointmentServiceRules.totalDurationMinutes(
                        lines,
                    ) != appointment.durationMinutes
                ),
            hasManualPriceOverride = restoredDraft?.hasManualPriceOverride
                ?: (
                    lines.isNotEmpty() &&
                    AppointmentServiceRules.totalPriceMinor(
                        lines,
                    ) != appointment.priceMinor
                ),
            validationMessage = null,
            activeServices = activeServices,
            packageSnapshots = context.packageSnapshots(cancellationCheckpoint),
            baseline = AppointmentEditorBaseline(
                draft,
                billingOption,
                appointment.priceMinor,
                appointment.plannedPackageId,
            ),
            lastClientServiceSuggestion = null,
            allowsPackageBilling = context.allowsPackageBilling,
            allowsSeriesCreation = context.allowsSeriesCreation,
            canStartSeries = AppointmentSeriesActionAvailability.canStartSeries(
                isFeatureEnabled = context.allowsSeriesCreation,
                appointment = appointment,
            ),
            futureOpenFollowingCount = AppointmentSeriesMembership.futureOpenFollowingMembers(
                appointment = appointment,
                candidates = context.appointments,
                now = now,
            ).size,
            zoneId = context.zoneId,
        ).normalizedBillingSelection()
    }

    /**
     * Only Submit and RequestClientChange can produce an effect. Every other event returns just a
     * new state.
     */
    fun reduce(
        state: AppointmentEditorState,
        event: AppointmentEditorEvent,
    ): AppointmentEditorReduction = when (event) {
        is AppointmentEditorEvent.ChangeStartsAt -> {
            // The billing selection is normalized again after a start time change, but only under
            // PACKAGE billing.
            val updated = state.withDraft(state.draft.copy(startsAt = event.value))
            AppointmentEditorReduction(
                if (updated.draft.billingOption == AppointmentBillingOption.PACKAGE) {
                    updated.normalizedBillingSelection()
                } else {
                    updated
                },
            )
        }

        is AppointmentEditorEvent.ChangeDuration -> AppointmentEditorReduction(
            state
                .withDraft(state.draft.copy(durationMinutes = event.value))
                .copy(hasManualDurationOverride = true),
        )

        is AppointmentEditorEvent.ChangePriceText -> AppointmentEditorReduction(
            state
                .withDraft(state.draft.copy(priceText = event.value))
                .copy(hasManualPriceOverride = true),
        )

        is AppointmentEditorEvent.ChangeNote -> AppointmentEditorReduction(
            state.withDraft(state.draft.copy(note = event.value), false),
        )

        is AppointmentEditorEvent.ChangeBillingOption -> {
            // Normalization runs only when PACKAGE is chosen. Switching to PRICE keeps
            // selectedPackageId in the draft, and submit ignores it under PRICE.
            val updated = state.withDraft(state.draft.copy(billingOption = event.value))
            AppointmentEditorReduction(
                if (event.value == AppointmentBillingOption.PACKAGE) {
                    updated.normalizedBillingSelection()
                } else {
                    updated
                },
            )
        }

        is AppointmentEditorEvent.SelectPackage -> AppointmentEditorReduction(
            if (state.packageSelectionOptions.any { it.packageId == event.packageId }) {
                // A package id that is missing from packageSelectionOptions is ignored and leaves
                // the state unchanged.
                state.withDraft(state.draft.copy(selectedPackageId = event.packageId))
            } else {
                state
            },
        )

        is AppointmentEditorEvent.ChangeServiceSearch -> AppointmentEditorReduction(
            state.copy(serviceSearchText = event.value),
        )

        is AppointmentEditorEvent.AddCatalogService -> AppointmentEditorReduction(
            addCatalogService(state, event.serviceId),
        )

        // Both service-input events delegate to helpers that return the state unchanged when
        // nothing can be added.
        AppointmentEditorEvent.AddTypedService -> AppointmentEditorReduction(
            addTypedService(state),
        )

        AppointmentEditorEvent.CommitPendingServiceInput -> AppointmentEditorReduction(
            commitPendingServiceInput(state),
        )

        is AppointmentEditorEvent.RemoveServiceLine -> {
            // Removing an id that is not present keeps the same lines, but the name, duration and
            // price are still recomputed.
            val lines = state.draft.serviceLines.filterNot { it.id == event.lineId }
            AppointmentEditorReduction(updateServiceLines(state, lines))
        }

        // Applying the suggestion also hides it. See applyLastSuggestion.
        AppointmentEditorEvent.ApplyLastServicesSuggestion -> AppointmentEditorReduction(
            applyLastSuggestion(state),
        )

        AppointmentEditorEvent.HideLastServicesSuggestion -> AppointmentEditorReduction(
            state.copy(isLastServicesSuggestionHidden = true),
        )

        // Only this event and Submit can return an effect.
        AppointmentEditorEvent.RequestClientChange -> prepareClientChange(state)

        is AppointmentEditorEvent.SetRepeating -> AppointmentEditorReduction(
            if (state.isSeriesCreationAvailable) {
                // The repeat fields are ignored whenever series creation is unavailable.
                state.withDraft(state.draft.copy(isRepeating = event.value))
            } else {
                state
            },
        )

        is AppointmentEditorEvent.ToggleRepeatWeekday -> AppointmentEditorReduction(
            toggleRepeatWeekday(state, event.weekday),
        )

        is AppointmentEditorEvent.ChangeRepeatEndDate -> AppointmentEditorReduction(
            if (state.isSeriesCreationAvailable) {
                state.withDraft(state.draft.copy(repeatEndDate = event.value))
            } else {
                state
            },
        )

        // Submit may first commit pending service input before it validates.
        AppointmentEditorEvent.Submit -> submit(state)
    }

    /**
     * Ignored when series creation is unavailable and for the locked weekday, so the locked day
     * can never be removed. Any other weekday toggles in the set: with {A}, toggling B gives {A,
     * B}, and toggling A then gives {B}.
     */
    private fun toggleRepeatWeekday(
        state: AppointmentEditorState,
        weekday: ScheduleWeekday,
    ): AppointmentEditorState {
        if (!state.isSeriesCreationAvailable || weekday == state.seriesLockedWeekday) return state
        val selected = state.draft.repeatWeekdays
        val updated = if (weekday in selected) selected - weekday else selected + weekday
        return state.withDraft(state.draft.copy(repeatWeekdays = updated))
    }

    /**
     * Adding a service id that is already present does nothing. An id with no active service also
     * does nothing. On success the search text is cleared.
     */
    private fun addCatalogService(
        state: AppointmentEditorState,
        serviceId: UUID,
    ): AppointmentEditorState {
        if (state.draft.serviceLines.any { it.serviceId == serviceId }) return state
        val service = state.activeService(serviceId) ?: return state
        val line = AppointmentServiceRules.draft(service, newLineId)
        return updateServiceLines(
            state.copy(serviceSearchText = ""),
            state.draft.serviceLines + line,
        )
    }

    /**
     * The first line takes the draft's current duration. Each later typed line gets 30 minutes.
     * When createOrNull rejects the input, the state, including the search text, is left
     * unchanged.
     */
    private fun addTypedService(state: AppointmentEditorState): AppointmentEditorState {
        if (!state.canAddTypedService) return state
        val line = AppointmentServiceLineDraft.createOrNull(
            id = newLineId(),
            title = state.normalizedServiceSearchText,
            durationMinutes = if (state.draft.serviceLines.isEmpty()) {
                state.draft.durationMinutes
            } else {
                TYPED_ADDITIONAL_SERVICE_DURATION_MINUTES
            },
        ) ?: return state
        return updateServiceLines(
            state.copy(serviceSearchText = ""),
            state.draft.serviceLines + line,
        )
    }

    /**
     * Empty input does nothing. A title that matches an existing line, ignoring case, only clears
     * the search text. An exact catalog match is added as a catalog service, and any other text
     * becomes a typed line.
     */
    private fun commitPendingServiceInput(state: AppointmentEditorState): AppointmentEditorState {
        val title = state.normalizedServiceSearchText
        if (title.isEmpty()) return state
        if (state.draft.serviceLines.any { it.title.equals(title, ignoreCase = true) }) {
            return state.copy(serviceSearchText = "")
        }
        val exactService = state.exactActiveService(title)
        return if (exactService != null) {
            addCatalogService(state, exactService.id)
        } else {
            addTypedService(state)
        }
    }

    /**
     * The requireNotNull relies on shouldShowLastServicesSuggestion being true only when a
     * suggestion exists. The suggestion's price is passed as the fallback, so it wins over prices
     * derived from the lines.
     */
    private fun applyLastSuggestion(state: AppointmentEditorState): AppointmentEditorState {
        if (!state.shouldShowLastServicesSuggestion) return state
        val suggestion = requireNotNull(state.lastClientServiceSuggestion)
        return updateServiceLines(
            state,
            suggestion.serviceLines,
            suggestion.priceMinor,
        ).copy(isLastServicesSuggestionHidden = true)
    }

    /**
     * The service name is always recomputed. The duration is replaced only without a manual
     * override and when a total exists. The price text is replaced only under PRICE billing
     * without a manual override, using fallbackPriceMinor first and then knownPriceMinor. Example:
     * lines of 45 and 30 minutes with no override give a duration of 75.
     */
    private fun updateServiceLines(
        state: AppointmentEditorState,
        serviceLines: List<AppointmentServiceLineDraft>,
        fallbackPriceMinor: Long? = null,
    ): AppointmentEditorState {
        var draft = state.draft.copy(
            serviceLines = serviceLines.toList(),
            serviceName = AppointmentServiceRules.appointmentServiceName(serviceLines).orEmpty(),
        )
        if (!state.hasManualDurationOverride) {
            AppointmentServiceRules.totalDurationMinutes(serviceLines)?.let { duration ->
                draft = draft.copy(durationMinutes = duration)
            }
        }
        if (
            draft.billingOption == AppointmentBillingOption.PRICE &&
            !state.hasManualPriceOverride
        ) {
            draft = draft.copy(
                priceText = MoneyInputText.rubles(
                    fallbackPriceMinor ?: AppointmentServiceRules.knownPriceMinor(serviceLines),
                ),
            )
        }
        return state.withDraft(draft)
    }

    /**
     * The order of the steps matters: the canSubmit guard runs first, then pending text is
     * committed, so typed text is saved as a line and counts as a change. Only after that is
     * hasUnsavedChanges checked. An unchanged edit is dismissed without validation.
     */
    private fun submit(initialState: AppointmentEditorState): AppointmentEditorReduction {
        if (!initialState.canSubmit) return AppointmentEditorReduction(initialState)
        val state = commitPendingServiceInput(initialState)
        if (state.mode is AppointmentEditorMode.Edit && !state.hasUnsavedChanges) {
            return AppointmentEditorReduction(state, AppointmentEditorEffect.Dismiss)
        }
        // Zero and negative durations are both rejected.
        if (state.draft.durationMinutes <= 0) {
            return validationFailure(state, AppointmentEditorValidationMessage.DURATION_MUST_BE_POSITIVE)
        }
        // 10080 minutes is one week.
        if (state.draft.durationMinutes > DomainValueLimits.MAX_DURATION_MINUTES) {
            return validationFailure(
                state,
                AppointmentEditorValidationMessage.DURATION_EXCEEDS_ONE_WEEK,
            )
        }

        // Each branch of the when expression must assign both vals or return a failure.
        val priceMinor: Long?
        val packageId: UUID?
        when (state.draft.billingOption) {
            AppointmentBillingOption.PRICE -> {
                // Blank price text gives a null price and is allowed. Non-empty text that the
                // parser rejects or that is negative returns INVALID_PRICE, through a non-local
                // return out of the let.
                priceMinor = DomainText.trimWhitespaceAndNewlines(state.draft.priceText)
                    .takeIf { it.isNotEmpty() }
                    ?.let { input ->
                        MoneyInputParser.parseRublesMinorResult(input, MoneyInputPolicy.NON_NEGATIVE)
                            .amountMinorOrNull
                            ?: return validationFailure(
                                state,
                                AppointmentEditorValidationMessage.INVALID_PRICE,
                            )
                    }
                packageId = null
            }

            AppointmentBillingOption.PACKAGE -> {
                // Package billing needs a selected package that canSavePackageSelection accepts.
                // Otherwise it fails with UNAVAILABLE_PACKAGE.
                priceMinor = null
                packageId = state.draft.selectedPackageId
                if (packageId == null || !state.canSavePackageSelection(packageId)) {
                    return validationFailure(
                        state,
                        AppointmentEditorValidationMessage.UNAVAILABLE_PACKAGE,
                    )
                }
            }
        }

        // checkNotNull throws IllegalStateException if the mode has no client. The service name is
        // derived again from the lines rather than taken from draft.serviceName, so it can be
        // null.
        val submission = AppointmentEditorSubmission(
            appointmentId = state.mode.appointmentId,
            clientId = checkNotNull(state.mode.clientId),
            startsAt = state.draft.startsAt,
            durationMinutes = state.draft.durationMinutes,
            serviceName = AppointmentServiceRules.appointmentServiceName(state.draft.serviceLines),
            priceMinor = priceMinor,
            note = DomainText.optional(state.draft.note),
            plannedPackageId = packageId,
            serviceLines = state.draft.serviceLines.toList(),
        )
        // When countsOnlyNewAppointments is true, at least two dates are needed, otherwise at
        // least one. Example: one date fails in the first case and becomes SubmitSeries in the
        // second.
        if (state.isSeriesCreationAvailable && state.draft.isRepeating) {
            val dates = state.seriesStartDates
            if (dates.size <= if (state.countsOnlyNewAppointments) 1 else 0) {
                return validationFailure(
                    state,
                    AppointmentEditorValidationMessage.SERIES_DATES_UNAVAILABLE,
                )
            }
            return AppointmentEditorReduction(
                state.copy(validationMessage = null),
                AppointmentEditorEffect.SubmitSeries(submission, dates),
            )
        }
        // On success the previous validation message is cleared.
        return AppointmentEditorReduction(
            state.copy(validationMessage = null),
            AppointmentEditorEffect.Submit(submission),
        )
    }

    /**
     * Does nothing outside CreateForClient mode. Pending input is committed first so typed text
     * survives. The selected package, the search text and the flags are reset, because package
     * snapshots come from the current client's context.
     */
    private fun prepareClientChange(
        initialState: AppointmentEditorState,
    ): AppointmentEditorReduction {
        if (initialState.mode !is AppointmentEditorMode.CreateForClient) {
            return AppointmentEditorReduction(initialState)
        }
        val state = commitPendingServiceInput(initialState)
        val clearedState = state.withDraft(
            state.draft.copy(selectedPackageId = null),
        ).copy(
            serviceSearchText = "",
            isLastServicesSuggestionHidden = false,
            hasManualDurationOverride = false,
            hasManualPriceOverride = false,
        )
        return AppointmentEditorReduction(
            clearedState,
            AppointmentEditorEffect.ChangeClient(clearedState.restoredDraft()),
        )
    }

    /**
     * Keeps the state, sets the message and emits no effect.
     */
    private fun validationFailure(
        state: AppointmentEditorState,
        message: AppointmentEditorValidationMessage,
    ) = AppointmentEditorReduction(state.copy(validationMessage = message))

    private companion object {
        // This duration is given to each typed line added after the first.
        const val TYPED_ADDITIONAL_SERVICE_DURATION_MINUTES = 30
    }
}
