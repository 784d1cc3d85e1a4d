package app.velvitix.feature.selfupdate.domain

import app.velvitix.feature.selfupdate.AvailableUpdate
import app.velvitix.feature.selfupdate.SelfUpdateVersion
import java.util.Locale

/**
 * Parses object metadata headers (a plain `name -> value` map) into an [AvailableUpdate].
 *
 * Fail closed: if the version code or the digest is missing, non-numeric, non-positive or
 * malformed, we return null and the caller treats it as "no update". The version name and the byte
 * size are informational and never block the decision.
 */
internal object SelfUpdateManifestParser {

    const val VERSION_CODE_HEADER = "x-amz-meta-versioncode"
    const val VERSION_NAME_HEADER = "x-amz-meta-versionname"

    /** The object metadata header that carries the lowercase-hex SHA-256 of the APK. */
    const val SHA256_HEADER = "x-amz-meta-sha256"

    /** The standard `Content-Length` header, carrying the object size in bytes. */
    const val CONTENT_LENGTH_HEADER = "content-length"

    private const val SHA256_HEX_LENGTH = 64
    private const val MAX_VERSION_NAME_LENGTH = 32

    /**
     * Normalizes [headers] to trimmed, **lowercase** names mapped to trimmed values, so the rest of
     * the parser looks up lowercase names regardless of how the header names were cased. If
     * normalization produces a duplicate name (`Content-Length` + `content-length`), the FIRST value
     * wins; the parser then fail-closes only if that one is invalid.
     */
    fun parse(headers: Map<String, String>): AvailableUpdate? {
        val normalized = HashMap<String, String>(headers.size)
        for ((name, value) in headers) {
            // Locale.ROOT keeps lowercasing the same on every device locale (under Turkish, 'I'
            // would not become 'i'). putIfAbsent keeps whichever duplicate the input map yields
            // first.
            normalized.putIfAbsent(name.trim().lowercase(Locale.ROOT), value.trim())
        }

        // Missing, zero, negative, non-numeric and overflowing codes all become null, which
        // rejects the whole update.
        val versionCode = normalized[VERSION_CODE_HEADER]?.toLongOrNull()?.takeIf { it > 0L }
            ?: return null
        // Lowercased before the check so uppercase hex passes, and stored lowercase because
        // Sha256FileDigest.matches compares case-sensitively.
        val sha256 = normalized[SHA256_HEADER]?.lowercase(Locale.ROOT)
            ?.takeIf(::isSha256Hex)
            ?: return null

        // An empty or over-32-character name becomes null without rejecting the update.
        val displayName = normalized[VERSION_NAME_HEADER]
            ?.takeIf { it.length in 1..MAX_VERSION_NAME_LENGTH }
        val sizeBytes = normalized[CONTENT_LENGTH_HEADER]
            ?.toLongOrNull()
            ?.takeIf { it > 0L }

        return AvailableUpdate(
            version = SelfUpdateVersion(versionCode = versionCode, versionName = displayName),
            sha256Hex = sha256,
            contentLength = sizeBytes,
        )
    }

    /**
     * Exactly 64 characters from 0-9 and a-f only. Uppercase fails here, so callers must lowercase
     * first.
     */
    fun isSha256Hex(value: String): Boolean =
        value.length == SHA256_HEX_LENGTH && value.all { it in '0'..'9' || it in 'a'..'f' }
}
