package app.velvitix.feature.clients.ui

// Default content type: no type for any item.
internal object ClientHistoryNullItemKey : (Any?) -> Any? {
    /**
     * Stateless object, so one shared instance serves every list.
     */
    override fun invoke(item: Any?): Any? = null
}
