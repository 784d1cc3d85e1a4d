/*
 * Content-type lookup that bounds-checks the index against items and always returns null.
 */
package app.velvitix.feature.clients.ui

internal class IndexedItemContentType(
    private val items: List<ClientListItemUiModel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
