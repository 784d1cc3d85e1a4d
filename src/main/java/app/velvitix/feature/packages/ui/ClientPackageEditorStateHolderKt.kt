/*
 * Turns the editor's Ready state into a create command and later verifies the commit that storage
 * returns for it. Draft dates become instants at the start of day in the state's zone, and the
 * input is normalized with that zone. The check then normalizes the command input again with a
 * zone and compares the stored package and ledger entry field by field.
 */
@file:JvmName("ClientPackageEditorStateHolderKt")

package app.velvitix.feature.packages.ui

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.ledger.ClientLedgerWriteRules
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.domain.money.MoneyInputParseResult
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.MoneyInputPolicy
import app.velvitix.feature.packages.data.ClientPackageMutationCommit
import app.velvitix.feature.packages.domain.ClientPackageInput
import app.velvitix.feature.packages.domain.CreateClientPackageCommand

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * Whitespace-only text gives Missing, which is separate from Invalid. An optional price can
 * therefore be left out, while text the POSITIVE policy rejects is reported as Invalid.
 */
internal fun ClientPackageEditorDraft.parsePrice(): PackageEditorPriceResult {
    if (DomainText.trimWhitespaceAndNewlines(priceText).isEmpty()) return PackageEditorPriceResult.Missing

    return when (val result = MoneyInputParser.parseRublesMinorResult(priceText, MoneyInputPolicy.POSITIVE)) {
        is MoneyInputParseResult.Success -> PackageEditorPriceResult.Valid(result.amountMinor)
        else -> PackageEditorPriceResult.Invalid
    }
}

/**
 * The when covers every enum entry, so adding a date field requires a branch here.
 */
internal fun ClientPackageEditorDraft.date(field: ClientPackageEditorDateField): LocalDate? =
    when (field) {
        ClientPackageEditorDateField.PURCHASED_AT -> purchasedAt
        ClientPackageEditorDateField.STARTS_AT -> startsAt
        ClientPackageEditorDateField.EXPIRES_AT -> expiresAt
    }

/**
 * Returns null when no client is selected, a set date cannot be converted, or normalization fails.
 * The caller passes the title and price already prepared.
 */
internal fun ClientPackageEditorUiState.Ready.createCommandOrNull(
    packageId: UUID,
    chargeEntryId: UUID,
    normalizedTitle: String,
    priceMinor: Long?,
): CreateClientPackageCommand? {
    val selectedClient = client ?: return null
    // An unset date stays null; a set date that cannot be converted aborts the command.
    val purchasedAt = draft.purchasedAt?.let { it.atStartOfDayOrNull(zoneId) ?: return null }
    val startsAt = draft.startsAt?.let { it.atStartOfDayOrNull(zoneId) ?: return null }
    val expiresAt = draft.expiresAt?.let { it.atStartOfDayOrNull(zoneId) ?: return null }
    // Normalization uses the same zoneId as the date conversion, so matches must be given that
    // zone to compare alike.
    val input = ClientPackageInput(
        clientId = selectedClient.id,
        title = normalizedTitle,
        totalUnits = draft.totalUnits,
        referencePriceMinor = priceMinor,
        purchasedAt = purchasedAt,
        startsAt = startsAt,
        expiresAt = expiresAt,
    ).normalizedOrNull(zoneId) ?: return null

    // With no price, the charge entry id is dropped, so a null priceMinor gives a null
    // chargeEntryId. With a price of 5000, the supplied id is kept, which matchesStableSnapshotIds
    // relies on.
    return CreateClientPackageCommand(
        packageId = packageId,
        chargeEntryId = if (priceMinor == null) null else chargeEntryId,
        input = input,
    )
}

/**
 * Both exception types become null, so a date that cannot become an instant makes the command
 * builder return null instead of throwing.
 */
private fun LocalDate.atStartOfDayOrNull(zoneId: ZoneId): Instant? =
    try {
        atStartOfDay(zoneId).toInstant()
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        null
    }

internal fun Client.toUiModel(): ClientPackageEditorClientUiModel =
    ClientPackageEditorClientUiModel(
        id = id,
        name = name,
    )

internal fun ClientPackageMutationCommit.matches(
    command: CreateClientPackageCommand,
    zoneId: ZoneId,
): Boolean {
    // The command input is normalized again so that it compares in the same form as the stored
    // values. A null result counts as a mismatch.
    val input = command.input.normalizedOrNull(zoneId) ?: return false
    // The expected charge entry is rebuilt from the committed package and its createdAt. With no
    // chargeEntryId it is null, so the commit must then have no ledger entry at all.
    val expectedLedger = command.chargeEntryId?.let { chargeEntryId ->
        ClientLedgerWriteRules.packageChargeEntryOrNull(
            id = chargeEntryId,
            clientPackage = clientPackage,
            createdAt = clientPackage.createdAt,
            zoneId = zoneId,
        )
    }

    // The committed package must be ACTIVE and must equal every normalized input field, with dates
    // compared as instants.
    return clientPackage.id == command.packageId &&
        clientPackage.status == ClientPackageStatus.ACTIVE &&
        clientPackage.clientId == input.clientId &&
        clientPackage.title == input.title &&
        clientPackage.totalUnits == input.totalUnits &&
        clientPackage.referencePriceMinor == input.referencePriceMinor &&
        clientPackage.purchasedAt == input.purchasedAt &&
        clientPackage.startsAt == input.startsAt &&
        clientPackage.expiresAt == input.expiresAt &&
        ledgerEntry == expectedLedger
}
