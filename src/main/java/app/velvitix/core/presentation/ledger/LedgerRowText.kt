/*
 * Turns a ledger item, an optional package title and an optional appointment date into a row's
 * context line, title and note. It takes its templates as plain strings, so it needs no Compose.
 * of computes the context first because the title embeds it.
 */
package app.velvitix.core.presentation.ledger

import app.velvitix.core.common.locale.AppLocale
import app.velvitix.core.domain.ledger.ClientLedgerDisplayItem

object LedgerRowText {
    fun of(
        item: ClientLedgerDisplayItem,
        packageTitle: String?,
        appointmentDateText: String?,
        templates: LedgerRowTemplates,
    ): LedgerRowTexts {
        val contextTitle = contextTitle(packageTitle, appointmentDateText, templates)
        return LedgerRowTexts(
            contextTitle = contextTitle,
            title = title(item.listTitle, contextTitle, item.isDirectCancellation, templates),
            note = displayNote(item.note, packageTitle),
        )
    }

    private fun contextTitle(
        packageTitle: String?,
        appointmentDateText: String?,
        templates: LedgerRowTemplates,
    ): String? = when {
        // A package title wins over an appointment date when both are given. With neither, the row
        // has no context and the title stays the bare list title.
        packageTitle != null -> format(templates.packageContext, packageTitle)
        appointmentDateText != null -> format(templates.appointmentContext, appointmentDateText)
        else -> null
    }

    /** Direct cancellations keep their list title without the context. */
    private fun title(
        listTitle: String,
        contextTitle: String?,
        isDirectCancellation: Boolean,
        templates: LedgerRowTemplates,
    ): String = if (contextTitle == null || isDirectCancellation) {
        listTitle
    } else {
        format(templates.titleWithContext, listTitle, contextTitle)
    }

    /** Hides blank notes and notes that repeat the package title. */
    private fun displayNote(note: String?, packageTitle: String?): String? = note
        ?.trim()
        ?.takeIf { it.isNotEmpty() && !it.equals(packageTitle, ignoreCase = true) }

    /**
     * Formats with AppLocale.LOCALE rather than the device default, so the locale the templates'
     * placeholders follow is fixed.
     */
    private fun format(template: String, vararg arguments: String): String =
        template.format(AppLocale.LOCALE, *arguments)

    /**
     * If hasPackage is true and resolvedTitle is null, the result is the fallback. If hasPackage
     * is false, the result is null even when a title was resolved.
     */
    fun packageTitle(hasPackage: Boolean, resolvedTitle: String?, missingTitleFallback: String? = null): String? =
        if (hasPackage) resolvedTitle ?: missingTitleFallback else null
}
