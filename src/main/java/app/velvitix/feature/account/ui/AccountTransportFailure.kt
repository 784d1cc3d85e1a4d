package app.velvitix.feature.account.ui

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/** Recognised transport failures, each with its own message instead of a bare network error. */
enum class AccountTransportFailure {
    NO_INTERNET,
    /**
     * ConnectException and NoRouteToHostException both extend SocketException, so checking
     * SocketException first in of would report them as CONNECTION_LOST.
     */
    HOST_UNREACHABLE,
    SECURE_CONNECTION_FAILED,
    /**
     * SocketTimeoutException extends InterruptedIOException, so socket timeouts land here.
     */
    TIMED_OUT,
    CONNECTION_LOST,
    GENERIC,
    ;

    companion object {
        /** The most specific failure to name. Order matters: the checks run from specific to general, and [SocketException] comes last as the catch-all for socket errors. */
        fun of(failure: IOException?): AccountTransportFailure = when (failure) {
            is NoRouteToHostException -> HOST_UNREACHABLE
            is ConnectException -> HOST_UNREACHABLE
            is UnknownHostException -> NO_INTERNET
            is SSLException -> SECURE_CONNECTION_FAILED
            is InterruptedIOException -> TIMED_OUT
            is SocketException -> CONNECTION_LOST
            else -> GENERIC
        }
    }
}
