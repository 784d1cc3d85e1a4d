package app.velvitix.app.environment

import java.util.UUID

/** A package read attempt, identified by package id and generation. */
internal data class ClientPackageReadAttempt(
    val packageId: UUID,
    val generation: Long
)
