package app.velvitix.feature.selfupdate.domain

import java.io.File
import java.security.MessageDigest

/**
 * Streams a file through SHA-256 and returns its lowercase-hex digest. The file is read in
 * fixed-size chunks rather than loaded into memory as a whole. See [matches].
 */
internal object Sha256FileDigest {

    private const val BUFFER_SIZE = 64 * 1024
    private val HEX_DIGITS = "0123456789abcdef".toCharArray()

    fun hexOf(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                // -1 marks end of stream. Only the first read bytes of the buffer hold new data,
                // so only those are digested.
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHex()
    }

    /** True when [file]'s SHA-256 equals [expectedHex] (case-sensitive, lowercase hex). */
    fun matches(file: File, expectedHex: String): Boolean =
        hexOf(file).equals(expectedHex, ignoreCase = false)

    private fun ByteArray.toHex(): String {
        val out = CharArray(size * 2)
        forEachIndexed { i, byte ->
            val v = byte.toInt() and 0xFF
            // High nibble first, so 0xAB gives "ab". The 32 digest bytes give 64 characters.
            out[i * 2] = HEX_DIGITS[v ushr 4]
            out[i * 2 + 1] = HEX_DIGITS[v and 0x0F]
        }
        return String(out)
    }
}
