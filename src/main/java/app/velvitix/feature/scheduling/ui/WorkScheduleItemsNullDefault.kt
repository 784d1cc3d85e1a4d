/*
 * A content type selector that gives every item a null type.
 */
package app.velvitix.feature.scheduling.ui

internal val WorkScheduleItemsNullDefault: (Any) -> Any? = { null }
