/*
 * Builds half-open calendar windows of one day, week, month or year around an anchor date, with
 * instant bounds taken at the start of day in a given zone. `resolve` aligns the start date and
 * adds one period for the exclusive end, and `move` shifts an existing window by whole periods and
 * then resolves again. Date, arithmetic and argument exceptions are caught and returned as an
 * `UNREPRESENTABLE_INTERVAL` failure instead of being thrown.
 */
package app.velvitix.feature.accounting.domain

import app.velvitix.core.domain.time.InstantInterval
import java.time.DateTimeException
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Locale

object AccountingPeriodResolver {
    private const val DAYS_PER_WEEK = 7

    fun resolve(
        period: AccountingPeriod,
        anchorDate: LocalDate,
        zoneId: ZoneId,
        locale: Locale,
    ): AccountingPeriodResolution = resolveCatching {
        val weekFields = WeekFields.of(locale)
        val firstDayOfWeek = weekFields.firstDayOfWeek
        val startDate = when (period) {
            AccountingPeriod.DAY -> anchorDate
            AccountingPeriod.WEEK -> {
                // Days back to the locale's first day of the week
                val offset = Math.floorMod(
                    anchorDate.dayOfWeek.value - firstDayOfWeek.value,
                    DAYS_PER_WEEK,
                )
                anchorDate.minusDays(offset.toLong())
            }
            AccountingPeriod.MONTH -> anchorDate.withDayOfMonth(1)
            AccountingPeriod.YEAR -> anchorDate.withDayOfYear(1)
        }
        // The end is derived from the aligned start, not the anchor, so the window spans exactly
        // one period; adding a month to day 1 also avoids clamping at the end of a month.
        val endDateExclusive = when (period) {
            AccountingPeriod.DAY -> startDate.plusDays(1L)
            AccountingPeriod.WEEK -> startDate.plusWeeks(1L)
            AccountingPeriod.MONTH -> startDate.plusMonths(1L)
            AccountingPeriod.YEAR -> startDate.plusYears(1L)
        }
        AccountingPeriodWindow(
            period = period,
            anchorDate = anchorDate,
            startDate = startDate,
            endDateExclusive = endDateExclusive,
            zoneId = zoneId,
            firstDayOfWeek = firstDayOfWeek,
            interval = InstantInterval(
                startDate.atStartOfDay(zoneId).toInstant(),
                endDateExclusive.atStartOfDay(zoneId).toInstant(),
            ),
        )
    }

    fun move(
        window: AccountingPeriodWindow,
        amount: Long,
        zoneId: ZoneId,
        locale: Locale,
    ): AccountingPeriodResolution {
        return try {
            // The already aligned start is shifted rather than the anchor, so re-resolving lands
            // on the same boundary: a month window starting 1 January moved by 1 starts 1
            // February, and that date becomes the new anchor.
            val newStart: LocalDate = when (window.period) {
                AccountingPeriod.DAY -> window.startDate.plusDays(amount)
                AccountingPeriod.WEEK -> window.startDate.plusWeeks(amount)
                AccountingPeriod.MONTH -> window.startDate.plusMonths(amount)
                AccountingPeriod.YEAR -> window.startDate.plusYears(amount)
            }
            // A failed resolve is rethrown so it reaches the same catch clauses and yields the
            // same failure as any other error.
            when (val result = resolve(window.period, newStart, zoneId, locale)) {
                is AccountingPeriodResolution.Success -> AccountingPeriodResolution.Success(result.window)
                is AccountingPeriodResolution.Failure -> throw UnrepresentablePeriodException
            }
        } catch (e: DateTimeException) {
            unrepresentable()
        } catch (e: ArithmeticException) {
            unrepresentable()
        } catch (e: IllegalArgumentException) {
            unrepresentable()
        } catch (e: UnrepresentablePeriodException) {
            unrepresentable()
        }
    }

    /**
     * Being inline, the block runs inside this `try`, so exceptions from the window computation
     * are converted here.
     */
    private inline fun resolveCatching(
        block: () -> AccountingPeriodWindow,
    ): AccountingPeriodResolution = try {
        AccountingPeriodResolution.Success(block())
    } catch (e: DateTimeException) {
        unrepresentable()
    } catch (e: ArithmeticException) {
        unrepresentable()
    } catch (e: IllegalArgumentException) {
        unrepresentable()
    } catch (e: UnrepresentablePeriodException) {
        unrepresentable()
    }

    private fun unrepresentable(): AccountingPeriodResolution.Failure =
        AccountingPeriodResolution.Failure(AccountingPeriodFailure.UNREPRESENTABLE_INTERVAL)
}
