/*
 * Turns a classified transport failure into its localized user message by picking one string
 * resource per enum value and resolving it against the current composition's resources.
 */
package app.velvitix.feature.account.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.velvitix.R

/**
 * The when has no else branch, so a new enum value will not compile until it gets a string here.
 */
@Composable
fun accountTransportFailureText(failure: AccountTransportFailure): String =
    stringResource(
        when (failure) {
            AccountTransportFailure.NO_INTERNET -> R.string.account_transport_failure_no_internet
            AccountTransportFailure.HOST_UNREACHABLE -> R.string.account_transport_failure_host_unreachable
            AccountTransportFailure.SECURE_CONNECTION_FAILED -> R.string.account_transport_failure_secure_connection
            AccountTransportFailure.TIMED_OUT -> R.string.account_transport_failure_timed_out
            AccountTransportFailure.CONNECTION_LOST -> R.string.account_transport_failure_connection_lost
            AccountTransportFailure.GENERIC -> R.string.account_transport_failure_network_generic
        },
    )
