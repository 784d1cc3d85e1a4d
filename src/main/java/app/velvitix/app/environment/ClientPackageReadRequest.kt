package app.velvitix.app.environment

import java.util.UUID

/** Requested package id with its generation; no package is requested by default. */
internal data class ClientPackageReadRequest(
    val packageId: UUID? = null,
    val generation: Long = 0L
)
