/*
 * Saves the accounting dashboard's period, anchor date and open overlay into a SavedStateHandle as
 * a versioned list of four strings, and rebuilds a snapshot from that list. restore checks the
 * list's type, size, element types and total length before decodeOrNull parses each field by its
 * index constant. Any stored value that fails a check is removed, so the next restore finds
 * nothing instead of the same bad entry.
 */
package app.velvitix.feature.accounting.ui

import androidx.lifecycle.SavedStateHandle
import app.velvitix.feature.accounting.domain.AccountingPeriod
import java.time.LocalDate

internal class SavedStateHandleAccountingDashboardSavedState(
    private val handle: SavedStateHandle,
) : AccountingDashboardSavedState {
    override fun restore(): AccountingDashboardSavedSnapshot? {
        val fields = handle.get<Any>(KEY) ?: return null
        val snapshot = (fields as? ArrayList<*>)
            ?.takeIf { it.size == FIELD_COUNT && it.all { field -> field is String } }
            ?.map { it as String }
            ?.takeIf { it.sumOf(String::length) <= MAX_SAVED_CHARACTERS }
            ?.let(::decodeOrNull)
        if (snapshot == null) {
            clear()
        }
        return snapshot
    }

    override fun save(snapshot: AccountingDashboardSavedSnapshot) {
        // Element order must match the INDEX_ constants, because decodeOrNull reads fields by
        // position.
        handle[KEY] = arrayListOf(
            VERSION,
            snapshot.period.name,
            snapshot.anchorDate.toString(),
            snapshot.overlay.name,
        )
    }

    private fun decodeOrNull(fields: List<String>): AccountingDashboardSavedSnapshot? {
        // A list whose first field is anything but "2" is rejected as a whole.
        if (fields[INDEX_VERSION] != VERSION) return null
        val period = AccountingPeriod.entries
            .firstOrNull { it.name == fields[INDEX_PERIOD] }
            ?: return null
        val anchorDate = runCatching {
            LocalDate.parse(fields[INDEX_ANCHOR_DATE])
        }.getOrNull() ?: return null
        val overlay = AccountingDashboardOverlay.entries
            .firstOrNull { it.name == fields[INDEX_OVERLAY] }
            ?: return null
        return AccountingDashboardSavedSnapshot(
            period = period,
            anchorDate = anchorDate,
            overlay = overlay.takeIf { it.suits(period) } ?: AccountingDashboardOverlay.NONE,
        )
    }

    /**
     * The date picker fits only DAY and WEEK, and the period menu fits only MONTH and YEAR.
     */
    private fun AccountingDashboardOverlay.suits(period: AccountingPeriod): Boolean = when (this) {
        AccountingDashboardOverlay.NONE -> true
        AccountingDashboardOverlay.PERIOD_DATE_PICKER -> {
            period == AccountingPeriod.DAY || period == AccountingPeriod.WEEK
        }
        AccountingDashboardOverlay.PERIOD_MENU -> {
            period == AccountingPeriod.MONTH || period == AccountingPeriod.YEAR
        }
    }

    private fun clear() {
        handle.remove<Any>(KEY)
    }

    private companion object {
        const val KEY = "accounting.dashboard.presentation"
        const val VERSION = "2"
        const val FIELD_COUNT = 4
        const val INDEX_VERSION = 0
        const val INDEX_PERIOD = 1
        const val INDEX_ANCHOR_DATE = 2
        const val INDEX_OVERLAY = 3
        const val MAX_SAVED_CHARACTERS = 96
    }
}
