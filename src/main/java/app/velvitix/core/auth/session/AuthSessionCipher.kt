/*
 * Declares encrypt, decrypt and deleteKey, each marked as throwing AuthSessionCipherException so
 * Java callers see a checked exception; both data operations take associated bytes.
 */
package app.velvitix.core.auth.session

/** Authenticated cipher boundary for stored session bytes. */
interface AuthSessionCipher {
    @Throws(AuthSessionCipherException::class)
    fun encrypt(aad: ByteArray, plaintext: ByteArray): ByteArray

    @Throws(AuthSessionCipherException::class)
    fun decrypt(aad: ByteArray, blob: ByteArray): ByteArray

    @Throws(AuthSessionCipherException::class)
    fun deleteKey()
}
