/*
 * Turns an editor draft into domain input and builds duration and price values for the editor.
 * toServiceInputOrNull returns null when the title is missing, when non-empty price text parses to
 * no amount, or when normalization rejects the input. Blank price text means no price.
 */
package app.velvitix.feature.services.ui

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.MoneyInputText
import app.velvitix.core.domain.money.amountMinorOrNull
import app.velvitix.feature.services.domain.ServiceInput

internal fun ServiceEditorDraft.toServiceInputOrNull(): ServiceInput? {
    val title = DomainText.required(title) ?: return null
    val priceText = DomainText.trimWhitespaceAndNewlines(priceText)
    val defaultPriceMinor = if (priceText.isEmpty()) {
        null
    } else {
        MoneyInputParser.parseRublesMinorResult(priceText).amountMinorOrNull ?: return null
    }
    return ServiceInput(
        title = title,
        defaultDurationMinutes = defaultDurationMinutes,
        defaultPriceMinor = defaultPriceMinor,
    ).normalizedOrNull()
}

internal fun serviceDurationOptions(currentDurationMinutes: Int): List<Int> {
    // The grid runs from 15 to 480 in 15-minute steps, 32 values. A current duration off the grid,
    // say 50, is added and sorted in between 45 and 60, so the picker still shows it.
    val options = (MINIMUM_PICKER_DURATION_MINUTES..MAXIMUM_PICKER_DURATION_MINUTES step PICKER_DURATION_STEP_MINUTES).toList()
    return if (options.contains(currentDurationMinutes)) {
        options
    } else {
        (options + currentDurationMinutes).sorted()
    }
}

internal fun servicePriceInputText(amountMinor: Long?): String = MoneyInputText.rubles(amountMinor)

private const val MINIMUM_PICKER_DURATION_MINUTES = 15

private const val MAXIMUM_PICKER_DURATION_MINUTES = 480

private const val PICKER_DURATION_STEP_MINUTES = 15
