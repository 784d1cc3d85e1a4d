/*
 * Holds the bounds that domain values must fall within, with predicates to check them. Money is in
 * minor units and allowed on both sides of zero, while prices and units have zero or positive
 * floors.
 */
package app.velvitix.core.domain

object DomainValueLimits {
    const val MAX_MONEY_MINOR: Long = 10_000_000_000L
    const val MAX_PACKAGE_UNITS: Int = 200
    const val MIN_PACKAGE_UNITS: Int = 1
    const val DEFAULT_PACKAGE_USAGE_UNITS: Int = 1
    const val MIN_DURATION_MINUTES: Int = 1
    /**
     * Seven days of minutes: 24 * 60 * 7 = 10080.
     */
    const val MAX_DURATION_MINUTES: Int = 24 * 60 * 7
    const val DEFAULT_APPOINTMENT_DURATION_MINUTES: Int = 60

    fun isValidMoneyMagnitude(value: Long): Boolean =
        value in -MAX_MONEY_MINOR..MAX_MONEY_MINOR

    fun isValidPackageUnits(value: Int): Boolean =
        value in MIN_PACKAGE_UNITS..MAX_PACKAGE_UNITS

    /**
     * With totalUnits 5, null and 5 pass while 0 and 6 fail.
     */
    fun isValidPriorUsedUnits(value: Int?, totalUnits: Int): Boolean =
        value == null || value in 1..totalUnits

    fun isValidAppointmentPrice(value: Long?): Boolean =
        value == null || value in 0..MAX_MONEY_MINOR

    fun isValidOptionalPositivePrice(value: Long?): Boolean =
        value == null || value in 1..MAX_MONEY_MINOR

    fun isValidDurationMinutes(value: Int): Boolean =
        value in MIN_DURATION_MINUTES..MAX_DURATION_MINUTES
}
