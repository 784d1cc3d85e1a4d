/*
 * Connects a presenter's three state flows and a locale-aware formatter to
 * AccountingDashboardScreen. The states are collected with lifecycle awareness, and the formatter
 * is rebuilt only when the locale or the 24-hour setting changes. One effect passes the locale to
 * the presenter. Another refreshes "today" whenever the screen starts and then every minute.
 * Period, date and retry actions become presenter calls, while navigation callbacks pass straight
 * through from the caller.
 */
package app.velvitix.feature.accounting.ui

import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLocale
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.accounting.domain.AccountingPeriod
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.time.LocalDate
import java.util.UUID

@Composable
fun AccountingDashboardDestination(
    presenter: AccountingDashboardPresenter,
    featureVisibilityState: AccountingFeatureVisibilityState,
    onRetryFeatureVisibility: () -> Unit,
    onAddPayment: (UUID) -> Unit,
    onOpenLedgerEntry: (UUID) -> Unit,
    onOpenExpense: (UUID) -> Unit,
    onOpenOperations: () -> Unit = {},
    onOpenPackages: () -> Unit = {},
    onCreatePayment: () -> Unit = {},
    onCreateExpense: () -> Unit = {},
    onCreatePackage: () -> Unit = {},
) {
    // Each flow is collected only while the lifecycle is at least STARTED, so a stopped screen
    // keeps its last values.
    val dashboardUiState by presenter.accountingDashboardState.collectAsStateWithLifecycle()
    val overlay by presenter.accountingDashboardOverlayState.collectAsStateWithLifecycle()
    val today by presenter.accountingDashboardTodayState.collectAsStateWithLifecycle()
    val platformLocale = LocalLocale.current.platformLocale
    val context = LocalContext.current
    // This is read from the system setting on every composition, and because it is a key below, a
    // changed setting produces a new formatter.
    val is24HourFormat = DateFormat.is24HourFormat(context)
    val formatter = remember(platformLocale, is24HourFormat) {
        AccountingDashboardFormatter(
            locale = platformLocale,
            timeOfDay = systemTimeOfDayFormat(platformLocale, is24HourFormat),
        )
    }

    // Runs on first composition and again whenever the locale changes, cancelling any run still in
    // progress.
    LaunchedEffect(platformLocale) {
        presenter.refreshAccountingPresentationContext(platformLocale)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on presenter and lifecycleOwner, so a new instance of either restarts the loop.
    LaunchedEffect(presenter, lifecycleOwner) {
        // While started, keep "today" current by refreshing it once a minute.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Refreshing at once on each entry to STARTED avoids a wait. For example, if the
            // screen stopped at 23:59 and restarts at 00:03, the date updates immediately rather
            // than at 00:04.
            presenter.refreshAccountingToday()
            // When the lifecycle drops below STARTED the block is cancelled, and delay also throws
            // on cancellation, so the loop ends either way.
            while (isActive) {
                delay(TODAY_TICK_INTERVAL_MILLIS)
                presenter.refreshAccountingToday()
            }
        }
    }

    // Keying on presenter keeps each lambda's identity stable across recompositions.
    val onPeriodSelected = remember(presenter) {
        { period: AccountingPeriod -> presenter.selectAccountingPeriod(period) }
    }
    val onDateSelected = remember(presenter) {
        { value: LocalDate -> presenter.selectAccountingDate(value) }
    }
    val onOpenPeriodPicker = remember(presenter) { { presenter.openAccountingPeriodPicker() } }
    val onDismissPeriodPicker = remember(presenter) { { presenter.dismissAccountingPeriodPicker() } }
    val onShowPreviousPeriod = remember(presenter) { { presenter.showPreviousAccountingPeriod() } }
    val onShowNextPeriod = remember(presenter) { { presenter.showNextAccountingPeriod() } }
    val onRetry = remember(presenter) { { presenter.retryAccountingDashboard() } }
    AccountingDashboardScreen(
        state = dashboardUiState,
        overlay = overlay,
        today = today,
        formatter = formatter,
        featureVisibilityState = featureVisibilityState,
        onRetryFeatureVisibility = onRetryFeatureVisibility,
        callbacks = AccountingDashboardCallbacks(
            onSelectPeriod = onPeriodSelected,
            onSelectDate = onDateSelected,
            onOpenPeriodPicker = onOpenPeriodPicker,
            onDismissPeriodPicker = onDismissPeriodPicker,
            onPreviousPeriod = onShowPreviousPeriod,
            onNextPeriod = onShowNextPeriod,
            onRetry = onRetry,
            onAddPayment = onAddPayment,
            onOpenLedgerEntry = onOpenLedgerEntry,
            onOpenExpense = onOpenExpense,
            onOpenOperations = onOpenOperations,
            onOpenPackages = onOpenPackages,
            onCreatePayment = onCreatePayment,
            onCreateExpense = onCreateExpense,
            onCreatePackage = onCreatePackage,
        ),
    )
}

/**
 * One minute, so a date change is picked up at most a minute late while the screen is started.
 */
private const val TODAY_TICK_INTERVAL_MILLIS: Long = 60_000L
