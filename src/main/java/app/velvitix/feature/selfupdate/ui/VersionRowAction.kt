package app.velvitix.feature.selfupdate.ui

/**
 * Optional trailing action button of a version row.
 *
 * @property enabled whether the button accepts a tap at all
 * @property onClick invoked when the button is tapped
 */
internal sealed interface VersionRowAction {
    /**
     * Every variant carries enabled and onClick, so a row can draw and wire any action's button
     * without matching on the variant.
     */
    val enabled: Boolean
    val onClick: () -> Unit

    /**
     * The "check for update" button. [name] is the user-facing label of the checked item and
     * [busy] tells whether a check is running right now.
     */
    data class Check(
        val name: String,
        override val enabled: Boolean,
        val busy: Boolean,
        override val onClick: () -> Unit
    ) : VersionRowAction

    /** A plain button showing [label] as its text. */
    data class Labeled(
        val label: String,
        override val enabled: Boolean,
        override val onClick: () -> Unit
    ) : VersionRowAction
}
