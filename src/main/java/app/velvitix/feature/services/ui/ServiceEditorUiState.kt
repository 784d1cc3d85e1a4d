/*
 * Models the service editor as a sealed set of states: inactive, loading, load failure, or a ready
 * form. Ready holds the editable draft and a private baseline of the stored values. Its derived
 * properties parse the price text and compare the draft with that baseline to decide whether
 * saving is allowed.
 */
package app.velvitix.feature.services.ui

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.model.Service
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.amountMinorOrNull
import java.util.UUID

sealed interface ServiceEditorUiState {
    data object Inactive : ServiceEditorUiState

    data class Loading(val mode: ServiceEditorMode) : ServiceEditorUiState

    data class LoadFailed(
        val mode: ServiceEditorMode,
        val failure: ServiceEditorLoadFailure,
    ) : ServiceEditorUiState

    /**
     * A null baseline means create mode, where any draft counts as changed.
     */
    data class Ready(
        val mode: ServiceEditorMode,
        val draft: ServiceEditorDraft,
        private val baseline: ServiceEditorBaseline?,
        val validationMessage: ServiceEditorValidationMessage? = null,
        val isDurationPickerVisible: Boolean = false,
        val isSaving: Boolean = false,
        val savedServiceId: UUID? = null,
    ) : ServiceEditorUiState {
        /**
         * Blank price text gives null, and so does text the parser turns into no amount. Callers
         * tell the two apart by checking the trimmed text.
         */
        val parsedPriceMinor: Long?
            get() {
                val text = DomainText.trimWhitespaceAndNewlines(draft.priceText)
                if (text.isEmpty()) return null
                return MoneyInputParser.parseRublesMinorResult(text).amountMinorOrNull
            }

        val hasChanges: Boolean
            get() {
                val base = baseline ?: return true
                // Example: stored price null, draft "abc". parsedPriceMinor is null like the
                // baseline, so without this flag the draft would look unchanged.
                val priceIsInvalid = DomainText.trimWhitespaceAndNewlines(draft.priceText).isNotEmpty() && parsedPriceMinor == null
                return DomainText.required(draft.title) != base.title ||
                    draft.defaultDurationMinutes != base.defaultDurationMinutes ||
                    priceIsInvalid ||
                    parsedPriceMinor != base.defaultPriceMinor
            }

        /**
         * A non-null savedServiceId keeps saving disabled once a saved id is recorded.
         */
        val canSave: Boolean
            get() {
                return DomainText.required(draft.title) != null &&
                    hasChanges &&
                    !isSaving &&
                    savedServiceId == null
            }

        /**
         * Any draft edit drops the validation message shown so far.
         */
        fun withDraft(value: ServiceEditorDraft): Ready = copy(draft = value, validationMessage = null)

        companion object {
            fun create(): Ready {
                return Ready(
                    mode = ServiceEditorMode.Create,
                    draft = ServiceEditorDraft(),
                    baseline = null,
                )
            }

            // The draft gets the price as input text, while the baseline keeps the stored minor
            // amount, so hasChanges compares parsed text against that number.
            fun edit(service: Service): Ready {
                return Ready(
                    mode = ServiceEditorMode.Edit(serviceId = service.id),
                    draft = ServiceEditorDraft(
                        title = service.title,
                        defaultDurationMinutes = service.defaultDurationMinutes,
                        priceText = servicePriceInputText(service.defaultPriceMinor),
                    ),
                    baseline = ServiceEditorBaseline(
                        title = service.title,
                        defaultDurationMinutes = service.defaultDurationMinutes,
                        defaultPriceMinor = service.defaultPriceMinor,
                    ),
                )
            }
        }
    }
}
