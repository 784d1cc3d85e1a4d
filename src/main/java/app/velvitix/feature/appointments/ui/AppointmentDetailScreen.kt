/*
 * Draws the appointment detail screen in Compose from an immutable UI state plus a callbacks
 * object: a top bar, a body chosen by the load state, and at most one dialog chosen by the ready
 * state's overlay. In the ready case the screen builds one formatter and passes it, with the state
 * and callbacks, first to the scrolling body and then to the overlay renderer. Apart from the
 * remembered formatter and scroll position, nothing here holds state; every click goes to a
 * callback, and the next state is expected to come back in. Flags in the projection's actions
 * decide which rows appear, while actionsEnabled decides whether the mutating ones can be pressed.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixFormActionRow
import app.velvitix.core.designsystem.VelvitixFormFieldRow
import app.velvitix.core.designsystem.VelvitixFormRowDivider
import app.velvitix.core.designsystem.VelvitixFormSection
import app.velvitix.core.designsystem.VelvitixFormValueRow
import app.velvitix.core.designsystem.VelvitixRadioRow
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarTextButton
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.appointments.domain.AppointmentDetailPackageStatusChoice
import app.velvitix.feature.appointments.domain.AppointmentDetailPackageSummary
import app.velvitix.feature.appointments.domain.AppointmentDetailProjection
import app.velvitix.feature.clients.domain.ClientPhoneTarget

import java.util.Locale

/**
 * Series rhythm label in body-medium style; the refresh and retry labels below read their strings
 * the same way, with a RowScope receiver so they fit button slots.
 */
internal val seriesRhythmLabel: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.appointment_detail_series_rhythm),
        style = MaterialTheme.typography.bodyMedium
    )
}

internal val refreshActionLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.appointment_detail_refresh_action))
}

internal val retryActionLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.retry_action))
}


/**
 * The appointment detail screen: the read state, the actions its eligibility offers and the open
 * overlay. Every action goes through [callbacks]; the screen holds no state of its own.
 */
@Composable
internal fun AppointmentDetailScreen(
    state: AppointmentDetailUiState,
    platformLocale: Locale,
    is24Hour: Boolean,
    callbacks: AppointmentDetailCallbacks,
) {
    // Null until the appointment has loaded; the top bar reads it, so the bar has to work in every
    // state, not just the ready one.
    val ready = state as? AppointmentDetailUiState.Ready
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .testTag(AppointmentDetailTestTags.SCREEN),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(VelvitixSpacing.medium)
                .testTag(AppointmentDetailTestTags.TOP_BAR),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        ) {
            // While loading or after a failed read, ready is null and close falls back to enabled;
            // once loaded, dismissAllowed alone decides whether closing is allowed.
            VelvitixToolbarTextButton(
                title = stringResource(R.string.appointment_detail_close),
                onClick = callbacks.onClose,
                modifier = Modifier.testTag(AppointmentDetailTestTags.CLOSE),
                enabled = ready?.dismissAllowed ?: true,
            )
            // Weight 1 makes the title take the leftover width, which pushes the optional edit
            // button to the trailing edge.
            Text(
                text = stringResource(R.string.appointment_detail_title),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            val actions = ready?.content?.actions
            // One button covers two cases: if the open appointment can be edited it shows the edit
            // label; otherwise, if a closed one can be reopened for editing, it shows the reopen
            // label. Both cases call onRequestEdit. ready is known to be non-null here because
            // actions was read through it.
            if (actions != null && (actions.canEditOpenAppointment || actions.canOpenClosedAppointmentForEditing)) {
                VelvitixToolbarTextButton(
                    title = stringResource(
                        if (actions.canEditOpenAppointment) R.string.appointment_detail_edit
                        else R.string.appointment_detail_reopen_for_edit,
                    ),
                    onClick = callbacks.onRequestEdit,
                    modifier = Modifier.testTag(AppointmentDetailTestTags.EDIT),
                    enabled = ready.actionsEnabled,
                )
            }
        }
        when (state) {
            // Inactive and Loading share the loading text, so the body is never empty before the
            // first read finishes.
            AppointmentDetailUiState.Inactive,
            is AppointmentDetailUiState.Loading,
            -> Text(
                text = stringResource(R.string.appointment_detail_loading),
                modifier = Modifier.padding(VelvitixSpacing.large),
            )

            is AppointmentDetailUiState.LoadFailed -> {
                // Not-found gets its own title and message and no retry row. Every other read
                // failure shows the generic load-failure texts plus a retry row that calls
                // onRetryLoad.
                val notFound = state.failure == AppointmentDetailReadFailure.NOT_FOUND
                VelvitixFormSection(
                    title = stringResource(
                        if (notFound) R.string.appointment_detail_not_found_title
                        else R.string.appointment_detail_load_failure_title,
                    ),
                    modifier = Modifier.padding(VelvitixSpacing.medium),
                ) {
                    Text(
                        text = stringResource(
                            if (notFound) R.string.appointment_detail_not_found_message
                            else R.string.appointment_detail_load_failure_message,
                        ),
                        modifier = Modifier.padding(VelvitixSpacing.large),
                    )
                    if (!notFound) {
                        VelvitixFormActionRow(
                            label = stringResource(R.string.retry_action),
                            onClick = callbacks.onRetryLoad,
                            modifier = Modifier.testTag(AppointmentDetailTestTags.LOAD_RETRY),
                        )
                    }
                }
            }

            is AppointmentDetailUiState.Ready -> {
                // Rebuilt only when the locale, the 24-hour setting or the appointment's display
                // zone changes; other state updates reuse it. systemTimeOfDayFormat runs inside
                // the block, so its result is refreshed only with these keys as well.
                val formatter = remember(platformLocale, is24Hour, state.content.displayZoneId) {
                    AppointmentDetailFormatter(
                        platformLocale,
                        state.content.displayZoneId,
                        systemTimeOfDayFormat(platformLocale, is24Hour),
                    )
                }
                // Both take the same Ready state, so opening or closing a dialog is only a change
                // of state.overlay; the body stays composed under it.
                AppointmentDetailContent(state, formatter, callbacks)
                AppointmentDetailOverlayContent(state, formatter, callbacks)
            }
        }
    }
}

/**
 * Draws the scrolling body of a loaded appointment, in this order: operation banner, overdue
 * banner, summary, optional important-info and note sections, payment, package, series and the
 * action list. Whether a row appears comes from content.actions. Whether a mutating row can be
 * pressed comes from the single enabled value, read once from actionsEnabled.
 */
@Composable
private fun AppointmentDetailContent(
    state: AppointmentDetailUiState.Ready,
    formatter: AppointmentDetailFormatter,
    callbacks: AppointmentDetailCallbacks,
) {
    val content = state.content
    val appointment = content.appointment
    val actions = content.actions
    val enabled = state.actionsEnabled
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(VelvitixSpacing.medium)
            .testTag(AppointmentDetailTestTags.CONTENT),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.large),
    ) {
        // At most one status line per operation. IDLE shows a refresh banner only when the read is
        // stale, and its button reloads through onRetryLoad. REFRESH_FAILED shows a failure banner
        // whose button calls onRetryCommittedRefresh instead. AWAITING_REFRESH shows a waiting
        // line, and every other operation shows the saving text.
        when (state.operation) {
            AppointmentDetailOperation.IDLE -> if (!state.isReadFresh) {
                VelvitixFormSection(
                    title = stringResource(R.string.appointment_detail_stale_message),
                    modifier = Modifier.testTag(AppointmentDetailTestTags.STALE_BANNER),
                ) {
                    VelvitixFormActionRow(
                        label = stringResource(R.string.appointment_detail_refresh_action),
                        onClick = callbacks.onRetryLoad,
                        modifier = Modifier.testTag(AppointmentDetailTestTags.STALE_RETRY),
                    )
                }
            }

            // Shares the STALE_BANNER and STALE_RETRY tags with the idle stale banner, so tests
            // find either banner under the same tags.
            AppointmentDetailOperation.REFRESH_FAILED -> VelvitixFormSection(
                title = stringResource(R.string.appointment_detail_refresh_failure_title),
                modifier = Modifier.testTag(AppointmentDetailTestTags.STALE_BANNER),
            ) {
                Text(
                    text = stringResource(R.string.appointment_detail_refresh_failure_message),
                    modifier = Modifier.padding(VelvitixSpacing.large),
                )
                VelvitixFormActionRow(
                    label = stringResource(R.string.appointment_detail_refresh_action),
                    onClick = callbacks.onRetryCommittedRefresh,
                    modifier = Modifier.testTag(AppointmentDetailTestTags.STALE_RETRY),
                )
            }

            AppointmentDetailOperation.AWAITING_REFRESH -> Text(
                text = stringResource(R.string.appointment_detail_awaiting_refresh),
                modifier = Modifier.testTag(AppointmentDetailTestTags.OPERATION_PROGRESS),
            )

            else -> Text(
                text = stringResource(R.string.appointment_detail_saving),
                modifier = Modifier.testTag(AppointmentDetailTestTags.OPERATION_PROGRESS),
            )
        }
        // Overdue means still open and the end is not after evaluatedAt, so an end exactly at
        // evaluatedAt counts. Example: endsAt 10:00 with evaluatedAt 10:00 shows the banner;
        // evaluatedAt 09:59 does not. Because it compares against evaluatedAt and not the clock,
        // the banner changes only when a new projection arrives.
        if (!appointment.status.isClosed && !appointment.endsAt.isAfter(content.evaluatedAt)) {
            Text(
                text = stringResource(R.string.appointment_detail_overdue_banner),
                modifier = Modifier.testTag(AppointmentDetailTestTags.OVERDUE_BANNER),
                color = MaterialTheme.colorScheme.error,
            )
        }
        VelvitixFormSection(
            title = content.client.name,
            modifier = Modifier.testTag(AppointmentDetailTestTags.SUMMARY),
        ) {
            // The label is the start date relative to evaluatedAt, and the value is the
            // start-to-end range in the display zone. The supporting duration comes from
            // durationMinutes, not from the two instants.
            VelvitixFormValueRow(
                label = formatter.relativeDate(appointment.startsAt, content.evaluatedAt),
                value = formatter.timeRange(appointment.startsAt, appointment.endsAt),
                supportingText = formatter.duration(appointment.durationMinutes),
            )
            VelvitixFormRowDivider()
            // Two fallbacks apply. First, the serviceLines titles joined with commas. If there are
            // no lines, the appointment's serviceName is used. If that is null, or the join is
            // empty, the default service text is shown. Example: lines Cut and Colour give "Cut,
            // Colour"; no lines and a null name give the default.
            VelvitixFormValueRow(
                label = content.serviceLines.map { it.title }.ifEmpty { listOfNotNull(appointment.serviceName) }
                    .joinToString(", ")
                    .ifEmpty { stringResource(R.string.appointment_detail_default_service) },
                value = stringResource(appointment.status.detailTitle),
            )
        }
        // Blank text is treated like null here and for the note below, so whitespace-only text
        // never creates an empty section.
        content.client.importantInfo?.takeIf(String::isNotBlank)?.let { info ->
            VelvitixFormSection(
                title = stringResource(R.string.appointment_detail_important_section),
                modifier = Modifier.testTag(AppointmentDetailTestTags.IMPORTANT_SECTION),
            ) { Text(info, modifier = Modifier.padding(VelvitixSpacing.large)) }
        }
        appointment.note?.takeIf(String::isNotBlank)?.let { note ->
            VelvitixFormSection(
                title = stringResource(R.string.appointment_detail_note),
                modifier = Modifier.testTag(AppointmentDetailTestTags.NOTE_SECTION),
            ) { Text(note, modifier = Modifier.padding(VelvitixSpacing.large)) }
        }
        VelvitixFormSection(
            title = stringResource(R.string.appointment_detail_payment_section),
            modifier = Modifier.testTag(AppointmentDetailTestTags.PAYMENT_SECTION),
        ) {
            // A null priceMinor shows the not-selected text rather than a zero amount; otherwise
            // formatter.money formats the minor units.
            VelvitixFormValueRow(
                label = stringResource(R.string.appointment_detail_price),
                value = appointment.priceMinor?.let(formatter::money)
                    ?: stringResource(R.string.appointment_checkout_not_selected),
            )
        }
        // A linked package takes precedence over a planned one for the title and remaining units.
        // The section appears when client packages are enabled or when either package is present,
        // so an attached package stays visible even with the feature off.
        val shownPackage = content.linkedPackage ?: content.plannedPackage
        if (content.areClientPackagesEnabled || shownPackage != null) {
            VelvitixFormSection(
                title = stringResource(R.string.appointment_detail_package_picker_section),
                modifier = Modifier.testTag(AppointmentDetailTestTags.PACKAGE_SECTION),
            ) {
                VelvitixFormValueRow(
                    label = shownPackage?.clientPackage?.title
                        ?: stringResource(R.string.appointment_detail_package_unlinked),
                    value = shownPackage?.let {
                        // With no package, the value becomes an empty string rather than null,
                        // through orEmpty.
                        stringResource(R.string.appointment_detail_package_remaining, it.remainingUnits)
                    }.orEmpty(),
                    supportingText = when {
                        // The recorded usage units come first. The plan hint appears only for a
                        // planned package on an open appointment, and any other case shows no
                        // supporting text.
                        content.linkedUsage != null ->
                            stringResource(R.string.appointment_detail_package_usage_units, content.linkedUsage.units)
                        content.plannedPackage != null && !appointment.status.isClosed ->
                            stringResource(R.string.appointment_detail_package_plan_hint)
                        else -> null
                    },
                )
                // Without a plan there is one choose row. With a plan there are change and remove
                // rows. The test tag switches with the label, so tests can tell which state they
                // are in.
                if (actions.canEditPackagePlan) {
                    VelvitixFormRowDivider()
                    val planned = content.plannedPackage != null
                    VelvitixFormActionRow(
                        label = stringResource(
                            if (planned) R.string.appointment_detail_package_change
                            else R.string.appointment_detail_package_choose,
                        ),
                        onClick = callbacks.onOpenPackagePlanPicker,
                        modifier = Modifier.testTag(
                            if (planned) AppointmentDetailTestTags.PACKAGE_CHANGE
                            else AppointmentDetailTestTags.PACKAGE_CHOOSE,
                        ),
                        enabled = enabled,
                    )
                    if (planned) {
                        VelvitixFormActionRow(
                            label = stringResource(R.string.appointment_detail_package_remove),
                            onClick = callbacks.onRemovePackagePlan,
                            modifier = Modifier.testTag(AppointmentDetailTestTags.PACKAGE_REMOVE),
                            enabled = enabled,
                        )
                    }
                }
            }
        }
        content.seriesSummary?.let { summary ->
            VelvitixFormSection(
                title = stringResource(R.string.appointment_detail_series_section),
                modifier = Modifier.testTag(AppointmentDetailTestTags.SERIES_SECTION),
            ) {
                // The value combines the series summary with the short day and month of its last
                // start.
                VelvitixFormValueRow(
                    label = stringResource(R.string.appointment_detail_series_rhythm),
                    value = regularAppointmentSummaryValue(
                        summary,
                        formatter.shortDayAndMonth(summary.lastStartsAt),
                    ),
                    modifier = Modifier.testTag(AppointmentDetailTestTags.SERIES_SUMMARY),
                )
                if (actions.canExtendSeries) {
                    VelvitixFormActionRow(
                        label = stringResource(R.string.appointment_series_extend_action),
                        onClick = callbacks.onExtendSeries,
                        modifier = Modifier.testTag(AppointmentDetailTestTags.EXTEND_SERIES),
                        enabled = enabled,
                    )
                }
                // Ending a series needs both the flag and a removal preview, because the
                // confirmation dialog takes its count from that preview.
                if (actions.canEndSeries && content.seriesRemovalPreview != null) {
                    VelvitixFormActionRow(
                        label = stringResource(R.string.appointment_series_end_action),
                        onClick = callbacks.onOpenEndSeriesConfirmation,
                        modifier = Modifier.testTag(AppointmentDetailTestTags.END_SERIES),
                        enabled = enabled,
                    )
                }
            }
        }
        VelvitixFormSection(
            title = stringResource(R.string.appointment_detail_title),
            modifier = Modifier.testTag(AppointmentDetailTestTags.ACTIONS_SECTION),
        ) {
            if (actions.canConfirm) {
                DetailAction(R.string.appointment_detail_confirm, AppointmentDetailTestTags.CONFIRM, enabled, callbacks.onConfirmRequested)
            }
            if (actions.canComplete) {
                DetailAction(R.string.appointment_detail_complete, AppointmentDetailTestTags.COMPLETE, enabled, callbacks.onOpenCompletionCheckout)
            }
            // The call row appears only when ClientPhoneTarget.from returns a target for the
            // stored phone. It is always enabled, even while actionsEnabled disables the mutating
            // rows.
            ClientPhoneTarget.from(content.client.phone)?.let { target ->
                DetailAction(R.string.appointment_detail_call, AppointmentDetailTestTags.CALL, true) {
                    callbacks.onCallClient(target)
                }
            }
            if (actions.canAddAppointmentLinkedPayment) {
                DetailAction(R.string.appointment_detail_add_payment, AppointmentDetailTestTags.ADD_PAYMENT, enabled, callbacks.onAddPayment)
            }
            // Repeat depends only on the status being closed; no flag in actions controls it.
            if (appointment.status.isClosed) {
                DetailAction(R.string.appointment_detail_repeat, AppointmentDetailTestTags.REPEAT, enabled, callbacks.onRepeatAppointment)
            }
            // For a REQUESTED appointment the row reads as reject; either label opens the same
            // cancellation dialog, which makes the same switch.
            if (actions.canCancel) {
                DetailAction(
                    if (appointment.status == AppointmentStatus.REQUESTED) R.string.appointment_detail_reject
                    else R.string.appointment_detail_cancel,
                    AppointmentDetailTestTags.CANCEL,
                    enabled,
                    callbacks.onOpenCancellationConfirmation,
                )
            }
        }
    }
}

/**
 * Takes a string resource id rather than text, so callers pass R.string values directly.
 */
@Composable
private fun DetailAction(label: Int, tag: String, enabled: Boolean, onClick: () -> Unit) {
    VelvitixFormActionRow(
        label = stringResource(label),
        onClick = onClick,
        modifier = Modifier.testTag(tag),
        enabled = enabled,
    )
}

/**
 * The when has no else branch, so adding an AppointmentStatus value stops compilation here until
 * that status gets a title.
 */
private val AppointmentStatus.detailTitle: Int
    get() = when (this) {
        AppointmentStatus.REQUESTED -> R.string.appointment_detail_status_requested
        AppointmentStatus.CONFIRMED -> R.string.appointment_detail_status_confirmed
        AppointmentStatus.COMPLETED -> R.string.appointment_detail_status_completed
        AppointmentStatus.CANCELLED -> R.string.appointment_detail_status_cancelled
    }

/**
 * Shows at most one dialog, chosen from state.overlay; None draws nothing. Every dialog's dismiss,
 * and every secondary button, goes to onDismissOverlay.
 */
@Composable
private fun AppointmentDetailOverlayContent(
    state: AppointmentDetailUiState.Ready,
    formatter: AppointmentDetailFormatter,
    callbacks: AppointmentDetailCallbacks,
) {
    val content = state.content
    when (val overlay = state.overlay) {
        AppointmentDetailOverlay.None -> Unit
        is AppointmentDetailOverlay.CompletionCheckout ->
            CompletionCheckoutDialog(overlay.draft, content, formatter, callbacks)

        AppointmentDetailOverlay.CancellationConfirmation -> CancellationDialog(content, callbacks)
        // The message depends on the package situation. Recorded usage comes first, then a planned
        // package, and otherwise the default message. So an appointment with both usage and a plan
        // shows the usage message.
        AppointmentDetailOverlay.ReopenConfirmation -> VelvitixConfirmationDialog(
            title = stringResource(R.string.appointment_reopen_title),
            message = stringResource(
                when {
                    content.linkedUsage != null -> R.string.appointment_reopen_usage_message
                    content.plannedPackage != null -> R.string.appointment_reopen_plan_message
                    else -> R.string.appointment_reopen_default_message
                },
            ),
            modifier = Modifier.testTag(AppointmentDetailTestTags.REOPEN_DIALOG),
            onDismiss = callbacks.onDismissOverlay,
            actions = listOf(
                dialogAction(R.string.appointment_reopen_confirm, VelvitixConfirmationDialogActionStyle.PRIMARY, AppointmentDetailTestTags.REOPEN_CONFIRM, callbacks.onReopenConfirmed),
                dialogAction(R.string.appointment_reopen_cancel, VelvitixConfirmationDialogActionStyle.SECONDARY, null, callbacks.onDismissOverlay),
            ),
        )

        // If the preview is null, the dialog still opens, with no message. removedCount is passed
        // twice: once to pick the plural form and once as the format argument. Example: 3 removed
        // including this appointment picks the with-this plural for 3.
        AppointmentDetailOverlay.SeriesEndConfirmation -> {
            val preview = content.seriesRemovalPreview
            VelvitixConfirmationDialog(
                title = stringResource(R.string.appointment_series_end_confirmation_title),
                message = preview?.let {
                    pluralStringResource(
                        if (it.includesThisAppointment) R.plurals.appointment_series_end_confirmation_with_this
                        else R.plurals.appointment_series_end_confirmation_following,
                        it.removedCount,
                        it.removedCount,
                    )
                },
                modifier = Modifier.testTag(AppointmentDetailTestTags.END_SERIES_CONFIRMATION),
                onDismiss = callbacks.onDismissOverlay,
                actions = listOf(
                    dialogAction(R.string.appointment_series_end_confirmation_action, VelvitixConfirmationDialogActionStyle.DESTRUCTIVE, AppointmentDetailTestTags.END_SERIES_CONFIRM, callbacks.onEndSeriesConfirmed),
                    dialogAction(R.string.appointment_reopen_cancel, VelvitixConfirmationDialogActionStyle.SECONDARY, AppointmentDetailTestTags.END_SERIES_CANCEL, callbacks.onDismissOverlay),
                ),
            )
        }

        is AppointmentDetailOverlay.PackagePlanPicker -> VelvitixConfirmationDialog(
            title = stringResource(R.string.appointment_detail_package_picker_title),
            message = stringResource(R.string.appointment_detail_package_picker_footer),
            modifier = Modifier.testTag(AppointmentDetailTestTags.PACKAGE_PICKER),
            onDismiss = callbacks.onDismissOverlay,
            actions = listOf(
                dialogAction(R.string.appointment_detail_package_picker_confirm, VelvitixConfirmationDialogActionStyle.PRIMARY, AppointmentDetailTestTags.PACKAGE_PICKER_CONFIRM, callbacks.onSavePackagePlan)
                    .copy(enabled = overlay.selectedPackageId != null),
                dialogAction(R.string.appointment_detail_package_picker_cancel, VelvitixConfirmationDialogActionStyle.SECONDARY, null, callbacks.onDismissOverlay),
            ),
        ) {
            // The confirm action above is copied with enabled set to false until a package is
            // selected, so onSavePackagePlan is never offered with no selection. Each row here
            // calls onPackagePlanSelected with its package id.
            PackageChoices(content.availablePackages, overlay.selectedPackageId, callbacks.onPackagePlanSelected)
        }

        is AppointmentDetailOverlay.MutationFailure -> {
            // Failure kinds map to title and message pairs. Both package failures share the
            // package texts. A changed appointment shows the stale message under the status title.
            // Invalid stored data reuses the load-failure texts. Status and series failures share
            // the status texts.
            val (title, message) = when (overlay.failure) {
                AppointmentDetailMutationFailure.PACKAGE_SAVE_FAILED,
                AppointmentDetailMutationFailure.INVALID_PACKAGE,
                -> R.string.appointment_detail_package_failure_title to R.string.appointment_detail_package_failure_message
                AppointmentDetailMutationFailure.APPOINTMENT_CHANGED ->
                    R.string.appointment_detail_status_failure_title to R.string.appointment_detail_stale_message
                AppointmentDetailMutationFailure.INVALID_STORED_DATA ->
                    R.string.appointment_detail_load_failure_title to R.string.appointment_detail_load_failure_message
                AppointmentDetailMutationFailure.STATUS_SAVE_FAILED,
                AppointmentDetailMutationFailure.SERIES_ACTION_FAILED,
                -> R.string.appointment_detail_status_failure_title to R.string.appointment_detail_status_failure_message
            }
            // listOfNotNull drops the retry action when canRetry is false, leaving only the
            // acknowledge button.
            VelvitixConfirmationDialog(
                title = stringResource(title),
                message = stringResource(message),
                modifier = Modifier.testTag(AppointmentDetailTestTags.MUTATION_FAILURE),
                onDismiss = callbacks.onDismissOverlay,
                actions = listOfNotNull(
                    if (overlay.canRetry) {
                        dialogAction(R.string.appointment_detail_failure_retry, VelvitixConfirmationDialogActionStyle.PRIMARY, AppointmentDetailTestTags.MUTATION_RETRY, callbacks.onRetryMutation)
                    } else {
                        null
                    },
                    dialogAction(R.string.appointment_detail_failure_acknowledge, VelvitixConfirmationDialogActionStyle.SECONDARY, null, callbacks.onDismissOverlay),
                ),
            )
        }
    }
}

/**
 * Resolves the title resource during composition, which is why it has to be composable. testTag
 * may be null, as the secondary buttons pass.
 */
@Composable
private fun dialogAction(
    title: Int,
    style: VelvitixConfirmationDialogActionStyle,
    testTag: String?,
    onClick: () -> Unit,
) = VelvitixConfirmationDialogAction(title = stringResource(title), style = style, testTag = testTag, onClick = onClick)

/**
 * One radio row per summary. A row is selected when its id equals selectedPackageId, so a null id,
 * or one not in the list, selects nothing. Rows show the title and selectionRemainingUnits, and
 * each row's test tag is built from the package id. The plan picker and the write-off step of
 * checkout both use it.
 */
@Composable
private fun PackageChoices(
    packages: List<AppointmentDetailPackageSummary>,
    selectedPackageId: java.util.UUID?,
    onSelect: (java.util.UUID) -> Unit,
) {
    Column {
        packages.forEach { summary ->
            val id = summary.clientPackage.id
            VelvitixRadioRow(
                selected = id == selectedPackageId,
                label = summary.clientPackage.title + " · " +
                    stringResource(R.string.appointment_detail_package_remaining, summary.selectionRemainingUnits),
                onClick = { onSelect(id) },
                testTag = AppointmentDetailTestTags.packageOption(id),
            )
        }
    }
}

/**
 * The completion draft lives in state outside this dialog. Selecting an option, typing an amount
 * or picking a package each calls back, and the new draft then redraws the dialog.
 */
@Composable
private fun CompletionCheckoutDialog(
    draft: AppointmentCompletionDraft,
    content: AppointmentDetailProjection,
    formatter: AppointmentDetailFormatter,
    callbacks: AppointmentDetailCallbacks,
) {
    // Options come in a fixed order, each with its own tag. With OFFER_WRITE_OFF the list is
    // write-off, paid now, pay later, no charge. With any other choice, only the last three
    // appear.
    val options = buildList {
        if (content.completionPackageChoice == AppointmentDetailPackageStatusChoice.OFFER_WRITE_OFF) {
            add(AppointmentCompletionOption.WRITE_OFF_PACKAGE to AppointmentDetailTestTags.COMPLETION_PACKAGE)
        }
        add(AppointmentCompletionOption.PAID_NOW to AppointmentDetailTestTags.COMPLETION_PAID_NOW)
        add(AppointmentCompletionOption.PAY_LATER to AppointmentDetailTestTags.COMPLETION_PAY_LATER)
        add(AppointmentCompletionOption.NO_CHARGE to AppointmentDetailTestTags.COMPLETION_NO_CHARGE)
    }
    // Confirm is always enabled. Problems come back through draft.validation and are shown next to
    // the amount field or the package list.
    VelvitixConfirmationDialog(
        title = stringResource(R.string.appointment_checkout_title),
        modifier = Modifier.testTag(AppointmentDetailTestTags.COMPLETION_SHEET),
        onDismiss = callbacks.onDismissOverlay,
        actions = listOf(
            dialogAction(R.string.appointment_checkout_confirm, VelvitixConfirmationDialogActionStyle.PRIMARY, AppointmentDetailTestTags.COMPLETION_CONFIRM, callbacks.onSubmitCompletion),
            dialogAction(R.string.appointment_checkout_cancel, VelvitixConfirmationDialogActionStyle.SECONDARY, null, callbacks.onDismissOverlay),
        ),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)) {
            options.forEach { (option, tag) ->
                VelvitixRadioRow(
                    selected = draft.option == option,
                    label = stringResource(option.checkoutTitle),
                    onClick = { callbacks.onCompletionOptionSelected(option) },
                    testTag = tag,
                )
            }
            // The amount field appears only for options whose requiresAmount is true and uses a
            // decimal keyboard. Validation values other than the two amount errors show no field
            // error.
            if (draft.option.requiresAmount) {
                VelvitixFormFieldRow(
                    label = stringResource(R.string.appointment_detail_price),
                    value = draft.priceText,
                    onValueChange = callbacks.onCompletionPriceChanged,
                    modifier = Modifier.testTag(AppointmentDetailTestTags.COMPLETION_AMOUNT),
                    placeholder = stringResource(R.string.appointment_checkout_amount_hint),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    error = when (draft.validation) {
                        AppointmentCompletionValidation.AMOUNT_REQUIRED -> stringResource(R.string.appointment_checkout_amount_required)
                        AppointmentCompletionValidation.INVALID_AMOUNT -> stringResource(R.string.appointment_checkout_invalid_amount)
                        else -> null
                    },
                )
            }
            // The package list and its required-package error appear only while write-off is the
            // selected option. The selection is reported through onCompletionPackageSelected, not
            // the plan picker's callback.
            if (draft.option == AppointmentCompletionOption.WRITE_OFF_PACKAGE) {
                PackageChoices(content.availablePackages, draft.selectedPackageId, callbacks.onCompletionPackageSelected)
                if (draft.validation == AppointmentCompletionValidation.PACKAGE_REQUIRED) {
                    Text(
                        text = stringResource(R.string.appointment_checkout_package_required),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            // One footer per option; with no else branch, a new option cannot compile without its
            // own footer.
            Text(
                text = when (draft.option) {
                    AppointmentCompletionOption.WRITE_OFF_PACKAGE -> stringResource(R.string.appointment_checkout_package_footer)
                    AppointmentCompletionOption.NO_CHARGE -> stringResource(R.string.appointment_checkout_no_charge_footer)
                    AppointmentCompletionOption.PAID_NOW -> stringResource(R.string.appointment_checkout_paid_now_default_footer)
                    AppointmentCompletionOption.PAY_LATER -> stringResource(R.string.appointment_checkout_pay_later_default_footer)
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Maps each completion option to its radio label; it covers all four options with no else branch.
 */
private val AppointmentCompletionOption.checkoutTitle: Int
    get() = when (this) {
        AppointmentCompletionOption.WRITE_OFF_PACKAGE -> R.string.appointment_checkout_write_off_package
        AppointmentCompletionOption.PAID_NOW -> R.string.appointment_checkout_paid_now
        AppointmentCompletionOption.PAY_LATER -> R.string.appointment_checkout_pay_later
        AppointmentCompletionOption.NO_CHARGE -> R.string.appointment_checkout_no_charge
    }

/**
 * Builds the cancel or reject dialog from cancellationPackageChoice, which sets both the message
 * and the destructive options. A secondary dismiss button is always appended after those options.
 */
@Composable
private fun CancellationDialog(
    content: AppointmentDetailProjection,
    callbacks: AppointmentDetailCallbacks,
) {
    val choice = content.cancellationPackageChoice
    val message = when (choice) {
        AppointmentDetailPackageStatusChoice.SIMPLE_STATUS -> null
        // Names the linked package when one is known. Otherwise a generic existing-usage text is
        // shown.
        AppointmentDetailPackageStatusChoice.RESOLVE_EXISTING_USAGE -> content.linkedPackage
            ?.let { stringResource(R.string.appointment_cancel_existing_usage_message, it.clientPackage.title) }
            ?: stringResource(R.string.appointment_cancel_existing_usage_unknown_message)
        AppointmentDetailPackageStatusChoice.OFFER_WRITE_OFF -> stringResource(R.string.appointment_cancel_planned_package_message)
    }
    // Returns a click lambda bound to one option, so each button sends its own option to
    // onCancellationConfirmed.
    fun cancel(option: AppointmentCancellationOption) = { callbacks.onCancellationConfirmed(option) }
    val destructive = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE
    // Simple status gives a single cancel or reject button. Existing usage offers returning the
    // unit or keeping the write-off. A planned package offers cancelling with or without a
    // write-off. The KEEP and WITHOUT tags are reused across choices, so a tag names the option
    // sent, not the button text.
    val choices = when (choice) {
        AppointmentDetailPackageStatusChoice.SIMPLE_STATUS -> listOf(
            dialogAction(
                if (content.appointment.status == AppointmentStatus.REQUESTED) R.string.appointment_detail_reject
                else R.string.appointment_detail_cancel,
                destructive,
                AppointmentDetailTestTags.CANCELLATION_WITHOUT,
                cancel(AppointmentCancellationOption.WITHOUT_PACKAGE_WRITE_OFF),
            ),
        )
        AppointmentDetailPackageStatusChoice.RESOLVE_EXISTING_USAGE -> listOf(
            dialogAction(R.string.appointment_cancel_return_unit, destructive, AppointmentDetailTestTags.CANCELLATION_RETURN, cancel(AppointmentCancellationOption.RETURN_PACKAGE_UNIT)),
            dialogAction(R.string.appointment_cancel_keep_write_off, destructive, AppointmentDetailTestTags.CANCELLATION_KEEP, cancel(AppointmentCancellationOption.KEEP_PACKAGE_WRITE_OFF)),
        )
        AppointmentDetailPackageStatusChoice.OFFER_WRITE_OFF -> listOf(
            dialogAction(R.string.appointment_cancel_and_write_off, destructive, AppointmentDetailTestTags.CANCELLATION_KEEP, cancel(AppointmentCancellationOption.KEEP_PACKAGE_WRITE_OFF)),
            dialogAction(R.string.appointment_cancel_without_write_off, destructive, AppointmentDetailTestTags.CANCELLATION_WITHOUT, cancel(AppointmentCancellationOption.WITHOUT_PACKAGE_WRITE_OFF)),
        )
    }
    // REQUESTED appointments get the requested title; every other status gets the confirmed title.
    VelvitixConfirmationDialog(
        title = stringResource(
            if (content.appointment.status == AppointmentStatus.REQUESTED) R.string.appointment_cancel_requested_title
            else R.string.appointment_cancel_confirmed_title,
        ),
        message = message,
        modifier = Modifier.testTag(AppointmentDetailTestTags.CANCELLATION_DIALOG),
        onDismiss = callbacks.onDismissOverlay,
        actions = choices + dialogAction(R.string.appointment_checkout_cancel, VelvitixConfirmationDialogActionStyle.SECONDARY, null, callbacks.onDismissOverlay),
    )
}
