/*
 * Connects a presenter to the overview screen. It collects the presenter's state only while the
 * lifecycle is at least started, sends system back to onBack, and passes the current platform
 * locale.
 */
package app.velvitix.feature.packages.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLocale
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID

@Composable
fun AccountingPackagesOverviewDestination(
    presenter: AccountingPackagesOverviewPresenter,
    onBack: () -> Unit,
    onCreate: () -> Unit,
    onOpenPackage: (UUID) -> Unit
) {
    val state by presenter.accountingPackagesOverviewState.collectAsStateWithLifecycle()
    BackHandler(onBack = onBack)
    // The retry reference is remembered per presenter, so the screen gets the same callback across
    // recompositions until the presenter changes.
    AccountingPackagesOverviewScreen(
        state = state,
        locale = LocalLocale.current.platformLocale,
        onBack = onBack,
        onCreate = onCreate,
        onOpenPackage = onOpenPackage,
        onRetry = remember(presenter) { presenter::retryAccountingPackagesOverview }
    )
}
