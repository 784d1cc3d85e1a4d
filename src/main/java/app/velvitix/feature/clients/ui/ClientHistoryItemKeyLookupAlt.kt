package app.velvitix.feature.clients.ui

// Maps a list index to the key of the item at that index.
internal class ClientHistoryItemKeyLookupAlt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The return type is declared nullable, but key only returns non-null values here.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
