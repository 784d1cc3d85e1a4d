package app.velvitix.app.environment

import app.velvitix.feature.packages.ui.ClientPackageReadRetryResult

/** Retry result for one package read attempt. */
internal data class ClientPackageRetryOutcome(
    val attempt: ClientPackageReadAttempt,
    val result: ClientPackageReadRetryResult
)
