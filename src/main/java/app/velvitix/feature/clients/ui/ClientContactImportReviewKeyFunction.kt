package app.velvitix.feature.clients.ui

// Maps a lazy list index to the key of the item at that index.
class ClientContactImportReviewKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
