package app.velvitix.feature.clients.domain

import app.velvitix.core.domain.DomainText
import java.text.Normalizer
import java.util.Locale

fun String.decimalDigits(): String {
    val builder = StringBuilder()
    var index = 0
    while (index < length) {
        val codePoint = codePointAt(index)
        // Keeps any Unicode decimal digit, not only ASCII 0-9, and appends it unconverted.
        if (Character.getType(codePoint) == Character.DECIMAL_DIGIT_NUMBER.toInt()) {
            builder.appendCodePoint(codePoint)
        }
        // Steps by code point so surrogate pairs are never split.
        index += Character.charCount(codePoint)
    }
    return builder.toString()
}

fun String.trimClientWhitespace(): String = DomainText.trimWhitespaceAndNewlines(this)

fun String.codePointCount(): Int = codePointCount(0, length)

internal fun String.splitClientWords(): List<String> {
    if (isEmpty()) return emptyList()
    val result = mutableListOf<String>()
    val current = StringBuilder()
    var index = 0
    while (index < length) {
        val codePoint = codePointAt(index)
        // Whitespace runs act as one separator and never yield empty words: " a  b " gives ["a",
        // "b"].
        if (DomainText.isWhitespaceOrNewline(codePoint)) {
            if (current.isNotEmpty()) {
                result += current.toString()
                current.setLength(0)
            }
        } else {
            current.appendCodePoint(codePoint)
        }
        index += Character.charCount(codePoint)
    }
    if (current.isNotEmpty()) result += current.toString()
    return result
}

/** NFC-normalized, root-locale lowercase key. */
fun String.clientLowercaseKey(): String =
    Normalizer.normalize(this, Normalizer.Form.NFC)
        .lowercase(Locale.ROOT)
        .let { Normalizer.normalize(it, Normalizer.Form.NFC) }
