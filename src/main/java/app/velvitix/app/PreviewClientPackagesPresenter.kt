/*
 * Provides ClientPackagesPresenter with a singleton whose three flows are fixed at construction:
 * the overview at Loading, and the package editor and package detail at Inactive. Every command,
 * including unit steps, date toggles, prior-used-unit drafts and cancellation confirmations,
 * ignores its arguments and returns Unit, so nothing ties one call to another. The consume methods
 * return false and the dismiss requests return true for any id.
 */
package app.velvitix.app

import app.velvitix.feature.packages.ui.AccountingPackagesOverviewUiState
import app.velvitix.feature.packages.ui.ClientPackageDetailUiState
import app.velvitix.feature.packages.ui.ClientPackageEditorDateField
import app.velvitix.feature.packages.ui.ClientPackageEditorUiState
import app.velvitix.feature.packages.ui.ClientPackagesPresenter
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewClientPackagesPresenter : ClientPackagesPresenter {
    /**
     * Unlike the other flows this one starts at Loading rather than an inactive value, and since
     * retryAccountingPackagesOverview does nothing it stays at Loading for as long as it is
     * collected.
     */
    override val accountingPackagesOverviewState: StateFlow<AccountingPackagesOverviewUiState> =
        MutableStateFlow<AccountingPackagesOverviewUiState>(AccountingPackagesOverviewUiState.Loading)

    override fun retryAccountingPackagesOverview() = Unit

    override val clientPackageEditorState: StateFlow<ClientPackageEditorUiState> =
        MutableStateFlow<ClientPackageEditorUiState>(ClientPackageEditorUiState.Inactive)

    override fun activateNewClientPackageEditor(clientId: UUID) = Unit

    override fun retryClientPackageEditorLoad() = Unit

    override fun updateClientPackageEditorTitle(value: String) = Unit

    override fun updateClientPackageEditorPrice(value: String) = Unit

    override fun openClientPackageEditorDate(field: ClientPackageEditorDateField) = Unit

    override fun setClientPackageEditorDateEnabled(
        field: ClientPackageEditorDateField,
        enabled: Boolean,
    ) = Unit

    override fun dismissClientPackageEditorDate() = Unit

    override fun selectClientPackageEditorDate(value: LocalDate) = Unit

    /**
     * Decrease and increase keep no unit count, so repeated calls neither move a value nor reach
     * any lower or upper bound.
     */
    override fun decreaseClientPackageEditorUnits() = Unit

    override fun increaseClientPackageEditorUnits() = Unit

    override fun saveClientPackageEditor() = Unit

    override fun consumeClientPackageEditorSave(clientId: UUID, packageId: UUID): Boolean = false

    override fun requestClientPackageEditorDismiss(clientId: UUID): Boolean = true

    override val clientPackageDetailState: StateFlow<ClientPackageDetailUiState> =
        MutableStateFlow<ClientPackageDetailUiState>(ClientPackageDetailUiState.Inactive)

    override fun activateClientPackageDetail(packageId: UUID) = Unit

    override fun retryClientPackageDetailLoad() = Unit

    override fun retryClientPackageDetailRefresh() = Unit

    override fun requestClientPackageCancellation() = Unit

    /**
     * The Int draft is discarded unchecked, so negative or out-of-range values are accepted
     * silently.
     */
    override fun changeClientPackagePriorUsedUnitsDraft(value: Int) = Unit

    override fun requestClientPackagePriorUsedUnits() = Unit

    override fun confirmClientPackagePriorUsedUnits() = Unit

    override fun confirmClientPackageCancellation() = Unit

    override fun dismissClientPackageDetailOverlay() = Unit

    override fun consumeClientPackageCancellation(packageId: UUID): Boolean = false

    override fun requestClientPackageDetailDismiss(packageId: UUID): Boolean = true
}
