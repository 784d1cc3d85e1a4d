/*
 * Four period granularities, from a single day up to a year.
 */
package app.velvitix.feature.accounting.domain

enum class AccountingPeriod {
    DAY,
    WEEK,
    MONTH,
    YEAR,
}
