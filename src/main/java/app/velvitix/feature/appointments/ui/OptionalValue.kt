/*
 * Wraps a single value of type T, which may itself be null.
 */
package app.velvitix.feature.appointments.ui

internal data class OptionalValue<T>(val value: T)
