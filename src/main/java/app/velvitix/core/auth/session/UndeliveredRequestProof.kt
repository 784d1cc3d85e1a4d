package app.velvitix.core.auth.session

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException

import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/** Доказательство того, что запрос не ушёл с локального устройства. */
internal object UndeliveredRequestProof {
    /**
     * Разрешаются только ошибки до реальной отправки запроса на backend. Каждое
     * `Throwable.suppressed` тоже должно быть такой `IOException`, иначе доставка не исключена.
     */
    fun isProvenUndelivered(failure: IOException?): Boolean {
        // Null gives no evidence, so delivery cannot be ruled out.
        if (failure == null || !failure.isUndeliverableAlone()) return false
        // One suppressed failure of another kind, such as a read timeout, means the request may
        // have arrived.
        for (suppressed in failure.suppressed) {
            if (
                suppressed !is IOException ||
                !suppressed.isUndeliverableAlone()
            ) return false
        }
        return true
    }

    /**
     * Name lookup, routing, TCP connect and TLS handshake all fail before any request bytes are
     * sent. Subclasses match too.
     */
    private fun IOException.isUndeliverableAlone(): Boolean = when (this) {
        is UnknownHostException,
        is NoRouteToHostException,
        is ConnectException,
        is SSLHandshakeException,
        is SSLPeerUnverifiedException,
        -> true
        else -> false
    }
}
