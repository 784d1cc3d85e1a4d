/*
 * Turns one raw contact into an import candidate, or null when the display name gives no required
 * text. Phone entries are normalized, and later entries equivalent to an earlier one are dropped.
 * Equivalence compares the digit forms from ClientDuplicateDetector, or the exact strings when
 * either has none. The birthday comes from the first value that is a complete, strictly valid
 * year-month-day date, paired with its start-of-day instant in the given zone.
 */
package app.velvitix.feature.clients.domain

import app.velvitix.core.domain.DomainText
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

object ClientContactImportMapper {
    fun candidate(
        displayName: String,
        phoneNumbers: List<String>,
        birthdayValues: List<String>,
        zoneId: ZoneId,
    ): ClientContactImportCandidate? {
        val normalizedName = DomainText.required(displayName) ?: return null
        val normalizedPhones = mutableListOf<String>()
        for (phone in phoneNumbers) {
            val normalizedPhone = DomainText.optional(phone) ?: continue
            // Keep only the first of several numbers that point to the same phone
            if (normalizedPhones.none { existing -> phonesAreEquivalent(existing, normalizedPhone) }) {
                normalizedPhones += normalizedPhone
            }
        }
        // Values that fail the pattern or the strict parse are skipped, so a later valid value can
        // still supply the birthday.
        val birthday = birthdayValues.firstNotNullOfOrNull { value -> fullBirthday(value, zoneId) }
        return ClientContactImportCandidate(
            name = normalizedName,
            phoneNumbers = normalizedPhones.toList(),
            birthday = birthday,
        )
    }

    private fun phonesAreEquivalent(first: String, second: String): Boolean {
        val firstDigits = ClientDuplicateDetector.normalizedPhoneDigits(first)
        val secondDigits = ClientDuplicateDetector.normalizedPhoneDigits(second)
        // When either entry has no digit form, two entries collapse only if their normalized
        // strings are identical.
        return if (firstDigits != null && secondDigits != null) {
            firstDigits == secondDigits
        } else {
            first == second
        }
    }

    private fun fullBirthday(value: String, zoneId: ZoneId): ClientContactImportBirthday? {
        val normalized = DomainText.required(value) ?: return null
        // The whole string must match, so "1990-5-3" or "--05-14" is rejected here before parsing.
        if (!FullBirthdayPattern.matches(normalized)) return null
        return try {
            val date = LocalDate.parse(normalized, FullBirthdayFormatter)
            ClientContactImportBirthday(
                localDate = date,
                instant = date.atStartOfDay(zoneId).toInstant(),
            )
        } catch (_: DateTimeException) {
            null
        }
    }

    private val FullBirthdayPattern = Regex("""[0-9]{4}-[0-9]{2}-[0-9]{2}""")
    private val FullBirthdayFormatter = DateTimeFormatter
        .ofPattern("uuuu-MM-dd", Locale.ROOT)
        .withResolverStyle(ResolverStyle.STRICT)
}
