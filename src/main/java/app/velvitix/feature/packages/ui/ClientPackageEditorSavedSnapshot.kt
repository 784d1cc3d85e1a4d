/*
 * Captures an editor session so it can be restored: its ids, the draft, any pending create command
 * and the id of a package already saved.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.feature.packages.domain.CreateClientPackageCommand

import java.util.UUID

internal data class ClientPackageEditorSavedSnapshot(
    val clientId: UUID?,
    val packageId: UUID,
    val chargeEntryId: UUID,
    val draft: ClientPackageEditorDraft,
    val pendingCommand: CreateClientPackageCommand?,
    val savedPackageId: UUID?,
    val isGeneral: Boolean = false,
)
