/*
 * Adapts an (index, item) key function to an index-only lookup over the given items.
 */
package app.velvitix.feature.clients.ui

internal class IndexedItemKey(
    private val key: (Int, ClientListItemUiModel) -> Any,
    private val items: List<ClientListItemUiModel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
