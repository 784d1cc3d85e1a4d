/*
 * Describes the updates a client package state can go through, split into states known only by
 * package id and states that already hold a built detail projection.
 */
package app.velvitix.app.environment

import app.velvitix.feature.packages.domain.ClientPackageDetailProjection
import app.velvitix.feature.packages.ui.ClientPackageReadFailure
import java.util.UUID

internal sealed interface ClientPackageStateUpdate {
    data object Inactive : ClientPackageStateUpdate
    data class Loading(val packageId: UUID) : ClientPackageStateUpdate
    data class NotFound(val packageId: UUID) : ClientPackageStateUpdate
    /**
     * Failed carries only the id, so it applies when no projection exists yet; ContentFailed pairs
     * a failure with content.
     */
    data class Failed(
        val packageId: UUID,
        val failure: ClientPackageReadFailure,
    ) : ClientPackageStateUpdate

    /**
     * Ready, Refreshing and ContentFailed all keep a projection, so content stays attached during
     * a refresh or a failed read.
     */
    data class Ready(val content: ClientPackageDetailProjection) : ClientPackageStateUpdate
    data class Refreshing(val content: ClientPackageDetailProjection) : ClientPackageStateUpdate
    data class ContentFailed(
        val content: ClientPackageDetailProjection,
        val failure: ClientPackageReadFailure,
    ) : ClientPackageStateUpdate
}
