/*
 * Groups clients into lettered sections for a list screen and builds avatar initials from a
 * client's name. `sections` walks the clients in input order and files each one under a title
 * taken from the first grapheme of its name. It then sorts only the titles, first by a fixed rank
 * and then by a locale `Collator`. Clients inside a section keep their input order. The caller's
 * checkpoint runs once per client, before sorting, on every comparison and once per section, so a
 * throwing checkpoint can abort long work.
 */
package app.velvitix.feature.clients.ui

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.model.Client
import java.text.BreakIterator
import java.text.Collator
import java.util.Locale

object ClientListCollation {
    private const val RUSSIAN_ALPHABET = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ"
    private const val LATIN_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private const val FALLBACK_SECTION_TITLE = "#"
    private const val FALLBACK_INITIALS = "?"
    private const val HYPHEN_MINUS = 0x002D
    private const val NEXT_LINE = 0x0085

    /**
     * Cyrillic letters come first and Latin second, and a letter's position here is its rank. For
     * example, `Ё` sits between `Е` and `Ж` because of this string, whatever the collator would
     * say.
     */
    private val explicitSectionOrder = (RUSSIAN_ALPHABET + LATIN_ALPHABET).map(Char::toString)
    private val explicitSectionIndices = explicitSectionOrder.withIndex().associate { (index, title) -> title to index }

    fun sections(
        clients: List<Client>,
        locale: Locale = Locale.forLanguageTag("ru-RU"),
        cancellationCheckpoint: () -> Unit = {},
    ): List<ClientListSectionUiModel> {
        // A linked map keeps each section's clients in the order they arrived, and only the keys
        // are re-sorted below.
        val groupedItems = linkedMapOf<String, MutableList<ClientListItemUiModel>>()

        clients.forEach { client ->
            cancellationCheckpoint()
            val section = sectionTitle(name = client.name, locale = locale)
            val item = ClientListItemUiModel(
                id = client.id,
                name = client.name,
                archivedAt = client.archivedAt,
                phone = client.phone,
            )
            groupedItems.getOrPut(section) { mutableListOf() }.add(item)
        }

        val collator = Collator.getInstance(locale)
        cancellationCheckpoint()
        val sectionComparator = sectionTitleComparator(collator, cancellationCheckpoint)

        return groupedItems.keys
            .sortedWith(sectionComparator)
            .map { title ->
                cancellationCheckpoint()
                ClientListSectionUiModel(
                    title = title,
                    clients = groupedItems.getValue(title).toList(),
                )
            }
    }

    fun initials(name: String, locale: Locale = Locale.forLanguageTag("ru-RU")): String {
        val normalized = DomainText.trimWhitespaceAndNewlines(name)
        // Example: "Anna-Maria Petrova" splits into "Anna" and "Maria", which gives "AM", because
        // a hyphen counts as a separator.
        val nameParts = firstParts(value = normalized, limit = 2)
        val nameInitials = nameParts.mapNotNull { part -> firstGrapheme(value = part, locale = locale) }
        if (nameInitials.isNotEmpty()) {
            return nameInitials.joinToString(separator = "").uppercase(locale)
        }

        // This is reached only when no part exists. A name of just "-" yields "-", and an empty
        // name yields "?".
        return firstGrapheme(value = normalized, locale = locale)?.uppercase(locale) ?: FALLBACK_INITIALS
    }

    /**
     * The section title is the upper-cased first grapheme of the name when it is a letter,
     * and `#` otherwise. Russian letters sort first, Latin letters after them, other letters
     * after both, and `#` last; the collator only orders titles of the same rank.
     */
    private fun sectionTitle(name: String, locale: Locale): String {
        val normalized = DomainText.trimWhitespaceAndNewlines(name)
        // Examples: "ёлка" gives "Ё"; "Éva" gives "É", a letter outside the fixed list, so it
        // ranks after all Latin letters; "7 days" gives "#".
        val firstGrapheme = firstGrapheme(value = normalized, locale = locale) ?: return FALLBACK_SECTION_TITLE
        val title = firstGrapheme.uppercase(locale)
        if (title in explicitSectionOrder) {
            return title
        }

        // Only the first code point of the grapheme decides whether it is a letter.
        return if (Character.isLetter(title.codePointAt(0))) title else FALLBACK_SECTION_TITLE
    }

    private fun sectionTitleComparator(
        collator: Collator,
        cancellationCheckpoint: () -> Unit,
    ): Comparator<String> =
        Comparator { left, right ->
            cancellationCheckpoint()
            val leftOrder = orderIndex(left)
            val rightOrder = orderIndex(right)
            // Example: "Я" has rank 32 and "A" has rank 33, so every Cyrillic section comes before
            // every Latin one.
            if (leftOrder != rightOrder) {
                return@Comparator leftOrder.compareTo(rightOrder)
            }

            val collationResult = collator.compare(left, right)
            if (collationResult != 0) {
                collationResult
            } else {
                // Ordinal comparison breaks collator ties, so distinct titles never compare as
                // equal.
                left.compareTo(right)
            }
        }

    private fun orderIndex(title: String): Int = when {
        title in explicitSectionIndices -> explicitSectionIndices.getValue(title)
        // `Int.MAX_VALUE` puts "#" after every other section. `compareTo` is used instead of
        // subtraction, so this cannot overflow.
        title == FALLBACK_SECTION_TITLE -> Int.MAX_VALUE
        else -> explicitSectionOrder.size
    }

    /**
     * Returns at most `limit` runs of non-separator code points. Stepping by `charCount` keeps
     * surrogate pairs whole.
     */
    private fun firstParts(value: String, limit: Int): List<String> {
        if (value.isEmpty() || limit <= 0) {
            return emptyList()
        }

        val parts = mutableListOf<String>()
        var index = 0
        while (index < value.length && parts.size < limit) {
            while (index < value.length) {
                val codePoint = value.codePointAt(index)
                if (!isInitialSeparator(codePoint)) {
                    break
                }
                index += Character.charCount(codePoint)
            }

            // Trailing separators end the scan with the parts found so far.
            if (index >= value.length) {
                return parts
            }

            val partStart = index
            while (index < value.length) {
                val codePoint = value.codePointAt(index)
                if (isInitialSeparator(codePoint)) {
                    break
                }
                index += Character.charCount(codePoint)
            }

            parts += value.substring(partStart, index)
        }

        return parts
    }

    private fun isInitialSeparator(codePoint: Int): Boolean = when {
        codePoint == HYPHEN_MINUS -> true
        codePoint == NEXT_LINE -> true
        Character.isWhitespace(codePoint) -> true
        Character.isSpaceChar(codePoint) -> true
        else -> false
    }

    /**
     * Takes the span up to the first character boundary from `BreakIterator`, so a base letter
     * keeps its combining marks.
     */
    private fun firstGrapheme(value: String, locale: Locale): String? {
        if (value.isEmpty()) {
            return null
        }

        val iterator = BreakIterator.getCharacterInstance(locale)
        iterator.setText(value)
        val start = iterator.first()
        val end = iterator.next()
        if (end == BreakIterator.DONE) {
            return null
        }

        return value.substring(start, end)
    }
}
