/*
 * Encrypts and decrypts auth session bytes with an AES-GCM key kept in the Android Keystore under
 * one alias, binding the caller's associated data into each blob. encrypt, decrypt and deleteKey
 * share one lock per instance, so key creation, deletion and use never interleave within that
 * instance. Encryption creates the key on first use; if the stored key is invalidated or
 * unrecoverable, it deletes the key and tries once more. Decryption never creates a key. Every
 * failure surfaces as AuthSessionCipherException, marked PERMANENT when the blob or key cannot
 * work again and TRANSIENT otherwise.
 */
package app.velvitix.core.auth.session

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.UnrecoverableKeyException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class KeystoreAuthSessionCipher(
    private val keyAlias: String = PRODUCTION_KEY_ALIAS
) : AuthSessionCipher {
    private val lock = Any()

    /**
     * Only an invalidated or unrecoverable key leads to a rebuild. Any other failure is reported
     * as TRANSIENT without a retry.
     */
    override fun encrypt(aad: ByteArray, plaintext: ByteArray): ByteArray = synchronized(lock) {
        try {
            encryptOnce(aad, plaintext)
        } catch (exception: KeyPermanentlyInvalidatedException) {
            recreateKeyAndRetry(aad, plaintext, exception)
        } catch (exception: UnrecoverableKeyException) {
            recreateKeyAndRetry(aad, plaintext, exception)
        } catch (exception: Exception) {
            throw AuthSessionCipherException(
                AuthSessionCipherException.Kind.TRANSIENT,
                exception
            )
        }
    }

    private fun recreateKeyAndRetry(
        aad: ByteArray,
        plaintext: ByteArray,
        cause: Exception
    ): ByteArray {
        // Deleting the entry makes loadOrCreateKey generate a fresh key. Blobs sealed under the
        // old key then fail their tag check in decrypt and come out PERMANENT.
        return try {
            loadKeyStore()
                .takeIf { it.containsAlias(keyAlias) }
                ?.deleteEntry(keyAlias)
            encryptOnce(aad, plaintext)
        } catch (exception: Exception) {
            // Keeps the first key failure alongside the retry's failure.
            exception.addSuppressed(cause)
            throw AuthSessionCipherException(
                AuthSessionCipherException.Kind.TRANSIENT,
                exception
            )
        }
    }

    // Blob layout: [version][iv length][iv][ciphertext + tag]
    private fun encryptOnce(aad: ByteArray, plaintext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey())
        cipher.updateAAD(aad)
        // The IV is read after init because randomized encryption is required, so the Keystore
        // picks the IV itself.
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(plaintext)
        // The IV length must fit the one-byte length field. A failed check throws
        // IllegalStateException, which encrypt reports as TRANSIENT.
        check(iv.size in 1..MAX_IV_LENGTH) { "Unexpected GCM IV length" }
        // For example, a 12-byte IV and 5 bytes of plaintext give 1 + 1 + 12 + 5 + 16 tag bytes,
        // or 35 bytes in all.
        return byteArrayOf(BLOB_FORMAT_VERSION, iv.size.toByte()) + iv + ciphertext
    }

    override fun decrypt(aad: ByteArray, blob: ByteArray): ByteArray = synchronized(lock) {
        // A blob needs at least a version byte, a length byte and one IV byte.
        if (blob.size < 3 || blob[0] != BLOB_FORMAT_VERSION) {
            throw AuthSessionCipherException(AuthSessionCipherException.Kind.PERMANENT)
        }
        // The byte is signed, so a stored length above 127 becomes negative and fails the range
        // check below.
        val ivLength = blob[1].toInt()
        // At least one byte must follow the IV. A 14-byte blob with ivLength 12 is rejected
        // because 14 <= 14.
        if (ivLength !in 1..MAX_IV_LENGTH || blob.size <= 2 + ivLength) {
            throw AuthSessionCipherException(AuthSessionCipherException.Kind.PERMANENT)
        }
        val key = try {
            loadKey()
        } catch (exception: KeyPermanentlyInvalidatedException) {
            throw AuthSessionCipherException(
                AuthSessionCipherException.Kind.PERMANENT,
                exception
            )
        } catch (exception: UnrecoverableKeyException) {
            throw AuthSessionCipherException(
                AuthSessionCipherException.Kind.PERMANENT,
                exception
            )
        } catch (exception: Exception) {
            throw AuthSessionCipherException(
                AuthSessionCipherException.Kind.TRANSIENT,
                exception
            )
        } ?: throw AuthSessionCipherException(AuthSessionCipherException.Kind.PERMANENT)
        try {
            Cipher.getInstance(TRANSFORMATION).run {
                val iv = blob.copyOfRange(2, 2 + ivLength)
                init(
                    Cipher.DECRYPT_MODE,
                    key,
                    GCMParameterSpec(AUTH_TAG_BITS, iv)
                )
                updateAAD(aad)
                // The tag is verified over the bytes after the IV. Tampered data or a different
                // aad raises AEADBadTagException.
                doFinal(blob, 2 + ivLength, blob.size - 2 - ivLength)
            }
        } catch (exception: AEADBadTagException) {
            throw AuthSessionCipherException(
                AuthSessionCipherException.Kind.PERMANENT,
                exception
            )
        } catch (exception: KeyPermanentlyInvalidatedException) {
            throw AuthSessionCipherException(
                AuthSessionCipherException.Kind.PERMANENT,
                exception
            )
        } catch (exception: Exception) {
            throw AuthSessionCipherException(
                AuthSessionCipherException.Kind.TRANSIENT,
                exception
            )
        }
    }

    override fun deleteKey(): Unit = synchronized(lock) {
        try {
            val keyStore = loadKeyStore()
            // If no entry exists, nothing is deleted and no error is raised.
            if (keyStore.containsAlias(keyAlias)) keyStore.deleteEntry(keyAlias)
        } catch (exception: Exception) {
            throw AuthSessionCipherException(
                AuthSessionCipherException.Kind.TRANSIENT,
                exception
            )
        }
    }

    private fun loadKeyStore(): KeyStore {
        return KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    }

    /**
     * Returns null when the alias is absent or its entry is not a secret key.
     */
    private fun loadKey(): SecretKey? = loadKeyStore().getKey(keyAlias, null) as? SecretKey

    private fun loadOrCreateKey(): SecretKey {
        loadKey()?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // Because randomized encryption is required, a caller-chosen IV is refused at encrypt
        // time. decrypt supplies the stored IV instead.
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(KEY_SIZE_BITS)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val AUTH_TAG_BITS = 128
        private const val KEY_SIZE_BITS = 256
        private const val BLOB_FORMAT_VERSION: Byte = 0x01
        private const val MAX_IV_LENGTH = 16
        const val PRODUCTION_KEY_ALIAS = "app.velvitix.auth.session.v1"
        const val PRODUCTION_DELETION_KEY_ALIAS = "app.velvitix.auth.deletion.v1"
    }
}
