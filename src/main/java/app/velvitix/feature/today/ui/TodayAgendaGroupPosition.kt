/*
 * Private labels for an item's place in a group: alone, first, middle or last.
 */
package app.velvitix.feature.today.ui

private enum class TodayAgendaGroupPosition {
    Single,
    First,
    Middle,
    Last,
}
