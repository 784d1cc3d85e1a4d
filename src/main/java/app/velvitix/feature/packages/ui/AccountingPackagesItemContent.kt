/*
 * Renders the list row at a given index. It looks up the item, flags index 0 as the first row, and
 * passes the shared formatter, enabled flag and an open callback bound to that item into
 * AccountingPackageRow.
 */
package app.velvitix.feature.packages.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.velvitix.feature.packages.domain.AccountingPackageOverviewItem

class AccountingPackagesItemContent(
  private val items: List<AccountingPackageOverviewItem>,
  private val formatter: AccountingPackagesOverviewFormatter,
  private val actionsEnabled: Boolean,
  private val onOpenPackage: (AccountingPackageOverviewItem) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must be within items; an out-of-range index throws instead of producing a row.
    val item = items[index]
    AccountingPackageRow(
      item = item,
      formatter = formatter,
      enabled = actionsEnabled,
      isFirst = index == 0,
      onOpenPackage = { onOpenPackage(item) },
    )
  }
}
