package app.velvitix.feature.settings.ui

/** Russian plural form of a count. */
internal enum class RussianPluralForm {
    /**
     * Exactly three forms; callers map each count to one of them.
     */
    ONE,
    FEW,
    MANY,
}
