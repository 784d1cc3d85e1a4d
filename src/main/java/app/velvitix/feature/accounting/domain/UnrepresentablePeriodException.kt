/*
 * Declares one shared internal runtime exception instance with no message or cause.
 */
package app.velvitix.feature.accounting.domain

internal data object UnrepresentablePeriodException : RuntimeException()
