/*
 * Connects the operations presenter to its screen. It collects the presenter's state, resolves the
 * time zone and builds a formatter for the locale and clock format. It then passes navigation
 * lambdas, plus the presenter's retry, to the screen as one callbacks object.
 */
package app.velvitix.feature.accounting.ui

import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLocale
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import java.util.UUID

@Composable
fun AccountingOperationsDestination(
    presenter: AccountingOperationsPresenter,
    zoneIdProvider: ZoneIdProvider,
    featureVisibilityState: AccountingFeatureVisibilityState,
    onRetryFeatureVisibility: () -> Unit,
    onBack: () -> Unit,
    onAddPayment: () -> Unit,
    onAddExpense: () -> Unit,
    onOpenLedgerEntry: (UUID) -> Unit,
    onOpenExpense: (UUID) -> Unit,
) {
    // By default, collection runs only while the lifecycle is at least STARTED.
    val state by presenter.accountingOperationsState.collectAsStateWithLifecycle()
    val locale = LocalLocale.current.platformLocale
    val context = LocalContext.current
    // This is read on every recomposition, and it serves as a remember key below.
    val is24Hour = DateFormat.is24HourFormat(context)
    // The zone is read once per provider instance, so a later device zone change is not picked up
    // here.
    val zoneId = remember(zoneIdProvider) { zoneIdProvider.currentZoneId() }
    // The formatter is rebuilt only when the locale or the 12/24-hour setting changes.
    val formatter = remember(locale, is24Hour) {
        AccountingDashboardFormatter(locale, systemTimeOfDayFormat(locale, is24Hour))
    }

    AccountingOperationsScreen(
        state = state,
        zoneId = zoneId,
        formatter = formatter,
        featureVisibilityState = featureVisibilityState,
        onRetryFeatureVisibility = onRetryFeatureVisibility,
        callbacks = AccountingOperationsCallbacks(
            onBack = onBack,
            onRetry = presenter::retryAccountingOperations,
            onAddPayment = onAddPayment,
            onAddExpense = onAddExpense,
            onOpenLedgerEntry = onOpenLedgerEntry,
            onOpenExpense = onOpenExpense,
        ),
    )
}
