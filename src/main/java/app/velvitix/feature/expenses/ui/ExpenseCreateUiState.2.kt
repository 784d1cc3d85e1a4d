package app.velvitix.feature.expenses.ui

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.money.MoneyInputParseResult
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.MoneyInputPolicy
import app.velvitix.feature.expenses.domain.ExpenseInput

/**
 * Returns null when DomainText.required rejects the title or the amount does not parse under the
 * POSITIVE policy.
 */
internal fun ExpenseCreateDraft.toExpenseInputOrNull(): ExpenseInput? {
    val title = DomainText.required(title) ?: return null
    // Any result other than Success makes the draft unconvertible, and the parse error detail is
    // dropped.
    val amount = (MoneyInputParser.parseRublesMinorResult(
        amountText,
        MoneyInputPolicy.POSITIVE,
    ) as? MoneyInputParseResult.Success)?.amountMinor ?: return null
    return ExpenseInput(
        title = title,
        amountMinor = amount,
        occurredAt = occurredAt,
        note = DomainText.optional(note),
    )
}
