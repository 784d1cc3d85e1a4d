/*
 * Checks that an untyped value is a list of strings within size and total-length bounds, and
 * returns null otherwise.
 */
package app.velvitix.feature.scheduling.ui

internal fun Any?.toBoundedStringListOrNull(
    minSize: Int,
    maxSize: Int,
    maxCharacters: Long,
): List<String>? {
    val list = this as? List<*> ?: return null
    if (list.size !in minSize..maxSize) return null
    // Any element that is not a String, including null, makes the whole function return null.
    val strings = list.map { it as? String ?: return null }
    if (strings.totalCharacterCount() > maxCharacters) return null
    return strings
}

internal fun List<String>.totalCharacterCount(): Long =
    sumOf { it.length.toLong() }
