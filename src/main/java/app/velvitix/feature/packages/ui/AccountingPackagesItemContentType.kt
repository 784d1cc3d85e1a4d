/*
 * Supplies a lazy-list content type per index: it reads items[index], so a bad index throws, then
 * returns null.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.feature.packages.domain.AccountingPackageOverviewItem

class AccountingPackagesItemContentType(
  private val items: List<AccountingPackageOverviewItem>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
