package app.velvitix.feature.clients.ui

// Maps a lazy list index to the content type of the item at that index.
class ClientContactImportReviewContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index bound as the key function; contentType may return null.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
