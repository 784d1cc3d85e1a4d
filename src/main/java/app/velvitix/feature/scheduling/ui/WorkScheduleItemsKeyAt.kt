package app.velvitix.feature.scheduling.ui

/**
 * Возвращает ключ элемента списка по его индексу.
 */
internal class WorkScheduleItemsKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must be within items; the item's own key is returned.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
