/*
 * Checks whether a restored pending create command still agrees with its snapshot. It derives the
 * title and price again from the saved draft and compares them with the command's input and ids.
 */
@file:JvmName("ClientPackageEditorSavedStateKt")

package app.velvitix.feature.packages.ui

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.money.MoneyInputParseResult
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.MoneyInputPolicy
import app.velvitix.feature.packages.domain.CreateClientPackageCommand

// True when the command was built from the snapshot's draft with the snapshot's ids.
internal fun CreateClientPackageCommand.matchesStableSnapshotIds(
    snapshot: ClientPackageEditorSavedSnapshot,
): Boolean {
    // If the required title cannot be obtained from the draft, no command could have been built
    // from it, so the check fails.
    val title = DomainText.required(snapshot.draft.title)
        ?: return false
    // A blank price means no charge, and priceMinor stays null. Text that the POSITIVE policy
    // rejects fails the check rather than being treated as missing.
    val priceMinor = if (DomainText.trimWhitespaceAndNewlines(snapshot.draft.priceText).isEmpty()) {
        null
    } else {
        when (
            val result = MoneyInputParser.parseRublesMinorResult(
                text = snapshot.draft.priceText,
                policy = MoneyInputPolicy.POSITIVE,
            )
        ) {
            is MoneyInputParseResult.Success -> result.amountMinor
            else -> return false
        }
    }

    // Dates are compared only for presence, because the command holds instants while the draft
    // holds local dates. The input must also equal its own normalizedScalarsOrNull result.
    return packageId == snapshot.packageId &&
        input.clientId == snapshot.clientId &&
        input.normalizedScalarsOrNull() == input &&
        input.title == title &&
        input.totalUnits == snapshot.draft.totalUnits &&
        input.referencePriceMinor == priceMinor &&
        (input.purchasedAt == null) == (snapshot.draft.purchasedAt == null) &&
        (input.startsAt == null) == (snapshot.draft.startsAt == null) &&
        (input.expiresAt == null) == (snapshot.draft.expiresAt == null) &&
        when (input.referencePriceMinor) {
            // A command without a price must carry no charge entry. A command with one, for
            // example priceMinor 5000, must reuse the snapshot's chargeEntryId.
            null -> chargeEntryId == null
            else -> chargeEntryId == snapshot.chargeEntryId
        }
}
