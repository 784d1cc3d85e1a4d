/*
 * Builds a key for case-insensitive search. NFC text is folded per code point through root upper
 * case and then lower case, with Turkish-style i and capital sharp s handled specially.
 */
@file:JvmName("ClientSearchKt")

package app.velvitix.feature.clients.domain

import java.text.Normalizer
import java.util.Locale

private const val TURKISH = "tr"
private const val AZERBAIJANI = "az"
private const val LATIN_CAPITAL_I = 0x49
private const val LATIN_SMALL_DOTLESS_I = 0x131
private const val LATIN_CAPITAL_I_WITH_DOT = 0x130
private const val LATIN_CAPITAL_SHARP_S = 0x1E9E

// Unicode case-insensitive matching with Turkish/Azerbaijani special casing.
internal fun localizedCaseFoldKey(text: String, locale: Locale): String {
    val turkishLike = locale.language == TURKISH || locale.language == AZERBAIJANI
    val result = StringBuilder()
    val normalized = Normalizer.normalize(text, Normalizer.Form.NFC)
    var index = 0
    while (index < normalized.length) {
        val codePoint = normalized.codePointAt(index)
        when {
            turkishLike && codePoint == LATIN_CAPITAL_I -> result.appendCodePoint(LATIN_SMALL_DOTLESS_I)
            turkishLike && codePoint == LATIN_CAPITAL_I_WITH_DOT -> result.append('i')
            // Kept as is in every locale, because the generic path would turn ı into i.
            codePoint == LATIN_SMALL_DOTLESS_I -> result.appendCodePoint(codePoint)
            // Generic folding would leave ẞ as ß, while ß itself becomes ss.
            codePoint == LATIN_CAPITAL_SHARP_S -> result.append("ss")
            else -> result.append(
                String(Character.toChars(codePoint))
                    .uppercase(java.util.Locale.ROOT)
                    .lowercase(java.util.Locale.ROOT),
            )
        }
        index += Character.charCount(codePoint)
    }
    // Per-code-point folding can yield sequences that NFC would compose, so the result is
    // normalized again.
    return Normalizer.normalize(result.toString(), Normalizer.Form.NFC)
}
