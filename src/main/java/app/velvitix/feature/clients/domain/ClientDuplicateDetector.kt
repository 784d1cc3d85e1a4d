/*
 * Decides whether a new or edited client may duplicate existing ones. Phone numbers are reduced to
 * their decimal digits and ignored when too short. Names are trimmed, NFC-normalized, lowercased
 * with the root locale and split into whitespace-separated words. A candidate matches on equal
 * phone digits, on an equal full normalized name, or on two or more shared distinct name words.
 */
package app.velvitix.feature.clients.domain

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.model.Client
import java.text.Normalizer
import java.util.Locale
import java.util.UUID

/** Pure local duplicate detector matching clients by phone digits and name words. */
object ClientDuplicateDetector {
    /**
     * Digit runs shorter than this make normalizedPhoneDigits return null, so they never match.
     */
    const val MINIMUM_PHONE_DIGITS: Int = 7

    fun normalizedPhoneDigits(phone: String?): String? {
        // A null phone becomes an empty digit string and therefore returns null.
        val digits = phone?.decimalDigits().orEmpty()
        // Counts code points rather than UTF-16 chars.
        return digits.takeIf { it.codePointCount() >= MINIMUM_PHONE_DIGITS }
    }

    fun normalizedName(name: String): String? {
        val words = normalizedNameWords(name)
        // Returns null for blank names, so two blank names never count as an exact match.
        return words.takeIf { it.isNotEmpty() }?.joinToString(" ")
    }

    fun possibleDuplicates(
        name: String,
        phone: String?,
        existingClients: List<Client>,
        excluding: UUID? = null,
        cancellationCheckpoint: () -> Unit = {}
    ): List<ClientDuplicateMatch> {
        val normalizedPhone = normalizedPhoneDigits(phone)
        val normalizedName = normalizedName(name)
        // Normalized once for the whole list instead of once per client.
        val nameWords = normalizedNameWords(name).toSet()
        return existingClients.mapNotNull { client ->
            cancellationCheckpoint()
            // Lets an edited client skip its own record. With excluding null, nobody is skipped.
            if (client.id == excluding) return@mapNotNull null
            if (
                isPossibleDuplicate(
                    normalizedPhone = normalizedPhone,
                    normalizedName = normalizedName,
                    normalizedNameWords = nameWords,
                    candidateName = client.name,
                    candidatePhone = client.phone
                )
            ) {
                ClientDuplicateMatch(
                    id = client.id,
                    name = client.name,
                    phone = client.phone,
                    isArchived = client.isArchived
                )
            } else {
                null
            }
        }
    }

    /**
     * Public form that normalizes the input on every call.
     */
    fun isPossibleDuplicate(
        name: String,
        phone: String?,
        candidateName: String,
        candidatePhone: String?
    ): Boolean = isPossibleDuplicate(
        normalizedPhone = normalizedPhoneDigits(phone),
        normalizedName = normalizedName(name),
        normalizedNameWords = normalizedNameWords(name).toSet(),
        candidateName = candidateName,
        candidatePhone = candidatePhone
    )

    private fun isPossibleDuplicate(
        normalizedPhone: String?,
        normalizedName: String?,
        normalizedNameWords: Set<String>,
        candidateName: String,
        candidatePhone: String?
    ): Boolean {
        // Requiring a non-null normalizedPhone stops two missing or short phones from counting as
        // a match.
        val phoneMatches = normalizedPhone != null &&
            normalizedPhoneDigits(candidatePhone) == normalizedPhone
        val exactNameMatches = normalizedName != null &&
            normalizedName(candidateName) == normalizedName
        val candidateWords = normalizedNameWords(candidateName).toSet()
        // Uses sets, so repeated words count once. For example, "Anna Maria Lopez" against "Maria
        // Anna" shares {anna, maria} and matches. "Anna Lopez" against "Anna Smith" shares only
        // one word and does not.
        val twoWordOverlap = normalizedNameWords.size >= 2 &&
            candidateWords.size >= 2 &&
            normalizedNameWords.intersect(candidateWords).size >= 2
        return phoneMatches || exactNameMatches || twoWordOverlap
    }

    private fun normalizedNameWords(name: String): List<String> =
        DomainText.trimWhitespaceAndNewlines(name).clientLowercaseKey().splitClientWords()
}

/**
 * Keeps every code point in Unicode's decimal-digit category, not only ASCII 0–9. It steps by
 * charCount so surrogate pairs are read whole.
 */
fun String.decimalDigits(): String {
    val builder = StringBuilder()
    var index = 0
    while (index < length) {
        val codePoint = codePointAt(index)
        if (Character.getType(codePoint) == Character.DECIMAL_DIGIT_NUMBER.toInt()) {
            builder.appendCodePoint(codePoint)
        }
        index += Character.charCount(codePoint)
    }
    return builder.toString()
}

fun String.trimClientWhitespace(): String = DomainText.trimWhitespaceAndNewlines(this)

fun String.codePointCount(): Int = codePointCount(0, length)

/**
 * Splits on DomainText's whitespace test. Runs of separators and leading or trailing separators
 * produce no empty words.
 */
internal fun String.splitClientWords(): List<String> {
    if (isEmpty()) return emptyList()
    val result = mutableListOf<String>()
    val current = StringBuilder()
    var index = 0
    while (index < length) {
        val codePoint = codePointAt(index)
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
