/*
 * Models one package-detail read as a closed set of states, and each state reports the detail it
 * can still show through contentOrNull. Refreshing and Failed carry earlier detail, so the screen
 * keeps showing it while reloading or after an error. Loading, NotFound and Inactive carry no
 * detail. Only Ready enables actions, so content shown during a refresh or after a failure stays
 * read-only.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.feature.packages.domain.ClientPackageDetailProjection
import java.util.UUID

/**
 * Typed finite state for one client package-detail read.
 */
sealed interface ClientPackageReadUiState {
    /**
     * Lets a screen render detail without matching on each state; null means there is nothing to
     * show.
     */
    val contentOrNull: ClientPackageDetailProjection?

    /** Actions are enabled only once the detail is ready. */
    val actionsEnabled: Boolean
        get() = this is Ready

    data class Loading(
        val packageId: UUID,
    ) : ClientPackageReadUiState {
        override val contentOrNull: ClientPackageDetailProjection? = null
    }

    data class Ready(
        val content: ClientPackageDetailProjection,
    ) : ClientPackageReadUiState {
        override val contentOrNull: ClientPackageDetailProjection = content
    }

    /** Previous detail stays visible during refresh. */
    data class Refreshing(
        val previous: ClientPackageDetailProjection,
    ) : ClientPackageReadUiState {
        override val contentOrNull: ClientPackageDetailProjection = previous
    }

    /** Failure keeps the previous detail, if any. */
    data class Failed(
        val packageId: UUID,
        val failure: ClientPackageReadFailure,
        val previous: ClientPackageDetailProjection?,
    ) : ClientPackageReadUiState {
        override val contentOrNull: ClientPackageDetailProjection? = previous
    }

    data class NotFound(
        val packageId: UUID,
    ) : ClientPackageReadUiState {
        override val contentOrNull: ClientPackageDetailProjection? = null
    }

    data object Inactive : ClientPackageReadUiState {
        override val contentOrNull: ClientPackageDetailProjection? = null
    }
}
