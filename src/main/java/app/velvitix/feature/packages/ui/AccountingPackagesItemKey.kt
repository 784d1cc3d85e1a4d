/*
 * Adapts a two-argument key function to a per-index lambda by looking up the item at that index
 * and passing both.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.feature.packages.domain.AccountingPackageOverviewItem

class AccountingPackagesItemKey(
  private val key: (index: Int, item: Any) -> Any,
  private val items: List<AccountingPackageOverviewItem>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
