/*
 * Models the package editor screen as a sealed set of states; only Ready holds an editable draft,
 * and its price, per-unit price and save flags are recomputed from the draft and flags on every
 * read rather than stored.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.money.MoneyInputParseResult
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.MoneyInputPolicy
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

sealed interface ClientPackageEditorUiState {
    data class Loading(val clientId: UUID?) : ClientPackageEditorUiState

    data class Ready(
        val client: ClientPackageEditorClientUiModel?,
        val draft: ClientPackageEditorDraft,
        val zoneId: ZoneId,
        val today: LocalDate,
        val isGeneral: Boolean = false,
        val isSaving: Boolean = false,
        val isRecoveringPendingCommand: Boolean = false,
        val validation: ClientPackageEditorValidation? = null,
        val datePickerField: ClientPackageEditorDateField? = null,
        val savedPackageId: UUID? = null,
    ) : ClientPackageEditorUiState {
        /**
         * Null when the price text is blank after trimming or fails to parse as a positive rubles
         * amount; the untrimmed text is what gets parsed.
         */
        val parsedPriceMinor: Long?
            get() = DomainText.trimWhitespaceAndNewlines(draft.priceText)
                .takeIf(String::isNotEmpty)
                ?.let {
                    (MoneyInputParser.parseRublesMinorResult(
                        draft.priceText,
                        MoneyInputPolicy.POSITIVE,
                    ) as? MoneyInputParseResult.Success)?.amountMinor
                }

        /**
         * Integer division truncates, so 1000 minor units over 3 units gives 333; null whenever
         * the price does not parse.
         */
        val pricePerUnitMinor: Long?
            get() = parsedPriceMinor?.div(draft.totalUnits)

        val acceptsInput: Boolean
            get() = !isSaving && !isRecoveringPendingCommand && savedPackageId == null

        /**
         * The recovery clause lets a save proceed while a pending command is being recovered, even
         * though acceptsInput is false then.
         */
        val canSave: Boolean
            get() = !isSaving &&
                savedPackageId == null &&
                (acceptsInput || isRecoveringPendingCommand) &&
                client != null &&
                DomainText.required(draft.title) != null
    }

    data object Inactive : ClientPackageEditorUiState

    data class NotFound(val clientId: UUID) : ClientPackageEditorUiState

    data class Archived(val client: ClientPackageEditorClientUiModel) : ClientPackageEditorUiState

    data class Failed(
        val clientId: UUID?,
        val failure: ClientPackageEditorLoadFailure,
    ) : ClientPackageEditorUiState
}
