package app.velvitix.feature.packages.ui

/** Outcome of reading the package editor's price value. */
internal sealed interface PackageEditorPriceResult {
    data object Missing : PackageEditorPriceResult

    data object Invalid : PackageEditorPriceResult

    /**
     * Amount in minor currency units, for example 1250 for 12.50.
     */
    data class Valid(val amountMinor: Long) : PackageEditorPriceResult
}
