/*
 * Connects one ClientsPresenter to ClientsScreen twice, once for the active list and once for the
 * archive. Each destination collects its scope's StateFlow and passes search and retry callbacks
 * bound to the matching ClientListScope. Navigation callbacks that do not apply to a destination
 * are passed as no-ops.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLocale
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.feature.clients.domain.ClientListScope
import java.util.Locale
import java.util.UUID

@Composable
fun ClientsRoute(
    presenter: ClientsPresenter,
    zoneIdProvider: ZoneIdProvider,
    onOpenArchive: () -> Unit,
    onCreateClient: () -> Unit,
    onClientSelected: (UUID) -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by presenter.activeState.collectAsStateWithLifecycle()

    ClientsScreen(
        state = state,
        zoneId = zoneIdProvider.currentZoneId(),
        locale = currentLocale(),
        onOpenArchive = onOpenArchive,
        onBack = {},
        onCreateClient = onCreateClient,
        onClientSelected = onClientSelected,
        onStartSearch = remember(presenter) { { presenter.startSearch(ClientListScope.ACTIVE) } },
        onSearchQueryChange = remember(presenter) { { query -> presenter.updateSearchQuery(ClientListScope.ACTIVE, query) } },
        onClearSearch = remember(presenter) { { presenter.clearSearch(ClientListScope.ACTIVE) } },
        onCloseSearch = remember(presenter) { { presenter.closeSearch(ClientListScope.ACTIVE) } },
        onRetry = remember(presenter) { { presenter.retry(ClientListScope.ACTIVE) } },
    )
}

@Composable
fun ArchivedClientsDestination(
    presenter: ClientsPresenter,
    zoneIdProvider: ZoneIdProvider,
    onBack: () -> Unit,
    onClientSelected: (UUID) -> Unit,
) {
    val state by presenter.archivedState.collectAsStateWithLifecycle()

    ClientsScreen(
        state = state,
        zoneId = zoneIdProvider.currentZoneId(),
        locale = currentLocale(),
        onOpenArchive = {},
        onBack = onBack,
        onCreateClient = {},
        onClientSelected = onClientSelected,
        onStartSearch = remember(presenter) { { presenter.startSearch(ClientListScope.ARCHIVED) } },
        onSearchQueryChange = remember(presenter) { { query -> presenter.updateSearchQuery(ClientListScope.ARCHIVED, query) } },
        onClearSearch = remember(presenter) { { presenter.clearSearch(ClientListScope.ARCHIVED) } },
        onCloseSearch = remember(presenter) { { presenter.closeSearch(ClientListScope.ARCHIVED) } },
        onRetry = remember(presenter) { { presenter.retry(ClientListScope.ARCHIVED) } },
    )
}

@Composable
private fun currentLocale(): Locale {
    return LocalLocale.current.platformLocale
}
