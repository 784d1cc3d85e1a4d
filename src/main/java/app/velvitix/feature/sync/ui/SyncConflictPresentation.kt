/*
 * Turns sync data into UI labels: entity types and field keys become string resource ids, wire
 * records become an optional title and a list of snapshot lines, and conflict counts become
 * Russian plural forms and badge text. The object holds no state, so calls may come in any order.
 * Callers receive resource ids and resolve them against resources themselves. snapshotLines builds
 * its lines through the private helpers raw, minutes and packageStatusRes, while countLabelRes and
 * conflictsA11yRes apply the same plural rule so the visible count and its spoken description
 * agree.
 */
package app.velvitix.feature.sync.ui

import androidx.annotation.StringRes
import app.velvitix.R
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.sync.wire.SyncAppointmentRecord
import app.velvitix.core.sync.wire.SyncCalendarBlockRecord
import app.velvitix.core.sync.wire.SyncClientLedgerEntryRecord
import app.velvitix.core.sync.wire.SyncClientPackageRecord
import app.velvitix.core.sync.wire.SyncClientRecord
import app.velvitix.core.sync.wire.SyncEntityType
import app.velvitix.core.sync.wire.SyncExpenseRecord
import app.velvitix.core.sync.wire.SyncScheduleDayOverrideIntervalRecord
import app.velvitix.core.sync.wire.SyncScheduleDayOverrideRecord
import app.velvitix.core.sync.wire.SyncServiceRecord
import app.velvitix.core.sync.wire.SyncWireRecord
import app.velvitix.core.sync.wire.SyncWorkScheduleIntervalRecord
import app.velvitix.core.sync.wire.SyncWorkScheduleRecord
import app.velvitix.core.sync.wire.SyncWorkScheduleVersionRecord

/**
 * Подписи синхронизации: сущности, поля, снимки записей
 * и множественное число.
 */
internal object SyncConflictPresentation {

    /**
     * The when has no else branch, so it must name every SyncEntityType value; adding a value
     * breaks compilation until it gets a title here.
     */
    @StringRes
    fun entityTitleRes(entityType: SyncEntityType): Int = when (entityType) {
        SyncEntityType.CLIENT -> R.string.sync_entity_client
        SyncEntityType.SERVICE -> R.string.sync_entity_service
        SyncEntityType.WORK_SCHEDULE -> R.string.sync_entity_work_schedule
        SyncEntityType.WORK_SCHEDULE_VERSION -> R.string.sync_entity_work_schedule_version
        SyncEntityType.WORK_SCHEDULE_INTERVAL -> R.string.sync_entity_work_schedule_interval
        // Day overrides and their intervals get separate titles, just as work schedules, their
        // versions and their intervals do above.
        SyncEntityType.SCHEDULE_DAY_OVERRIDE -> R.string.sync_entity_day_override
        SyncEntityType.SCHEDULE_DAY_OVERRIDE_INTERVAL -> R.string.sync_entity_day_override_interval
        SyncEntityType.CALENDAR_BLOCK -> R.string.sync_entity_calendar_block
        SyncEntityType.CLIENT_PACKAGE -> R.string.sync_entity_client_package
        SyncEntityType.APPOINTMENT -> R.string.sync_entity_appointment
        SyncEntityType.PACKAGE_USAGE -> R.string.sync_entity_package_usage
        SyncEntityType.CLIENT_LEDGER_ENTRY -> R.string.sync_entity_ledger_entry
        SyncEntityType.EXPENSE -> R.string.sync_entity_expense
    }

    /** Название записи для заголовка конфликта, либо null, если его нет или оно пустое. */
    fun recordTitle(record: SyncWireRecord): String? = when (record) {
        is SyncClientRecord -> record.name
        is SyncServiceRecord -> record.title
        is SyncCalendarBlockRecord -> record.title
        is SyncClientPackageRecord -> record.title
        is SyncClientLedgerEntryRecord -> record.title
        is SyncExpenseRecord -> record.title
        is SyncAppointmentRecord -> record.serviceName
        else -> null
    }?.takeIf { it.isNotBlank() }

    /**
     * Локализованный заголовок поля для строки конфликта; неизвестные ключи
     * получают общий ярлык.
     */
    @StringRes
    fun fieldTitleRes(field: String): Int = when (field) {
        "name" -> R.string.sync_field_name
        "phone" -> R.string.sync_field_phone
        "birthday" -> R.string.sync_field_birthday
        "note" -> R.string.sync_field_note
        "importantInfo" -> R.string.sync_field_important_info
        "packageId" -> R.string.sync_field_package
        "seriesId" -> R.string.sync_field_series
        "date" -> R.string.sync_field_date
        "title" -> R.string.sync_field_title
        "kind" -> R.string.sync_field_kind
        "source" -> R.string.sync_field_source
        "startsAt" -> R.string.sync_field_starts_at
        "endsAt" -> R.string.sync_field_ends_at
        "isAllDay" -> R.string.sync_field_state
        "localDate" -> R.string.sync_field_date
        "occurredAt" -> R.string.sync_field_date
        "amountMinor" -> R.string.sync_field_amount
        "balanceDeltaMinor" -> R.string.sync_field_amount
        "defaultDurationMinutes" -> R.string.sync_field_duration
        "defaultPriceMinor" -> R.string.sync_field_amount
        "totalUnits" -> R.string.sync_field_units
        "units" -> R.string.sync_field_units
        "purchasedAt" -> R.string.sync_field_date
        "expiresAt" -> R.string.sync_field_ends_at
        "effectiveFrom" -> R.string.sync_field_schedule_date
        "effectiveFromLocalDate" -> R.string.sync_field_schedule_date
        "weekday" -> R.string.sync_field_weekday
        "startMinute" -> R.string.sync_field_working_hours
        "endMinute" -> R.string.sync_field_working_hours
        "timeZoneIdentifier" -> R.string.sync_field_time_zone
        "serviceId" -> R.string.sync_field_services
        "serviceName" -> R.string.sync_field_services
        "priceMinor" -> R.string.sync_field_amount
        "durationMinutes" -> R.string.sync_field_duration
        "status" -> R.string.sync_field_status
        "plannedPackageId" -> R.string.sync_field_package
        "priorUsedUnits" -> R.string.sync_field_prior_used_units
        "serviceLines" -> R.string.sync_field_services
        "referencePriceMinor" -> R.string.sync_field_amount
        "usedAt" -> R.string.sync_field_date
        // Поля архива, удаления и аннулирования показываются как состояние записи.
        "archivedAt" -> R.string.sync_field_state
        "deletedAt" -> R.string.sync_field_state
        "voidedAt" -> R.string.sync_field_state
        else -> R.string.sync_field_other
    }

    /**
     * Плоские строки снимка типизированной записи.
     */
    fun snapshotLines(record: SyncWireRecord): List<SyncSnapshotLine> = when (record) {
        is SyncClientRecord -> listOfNotNull(
            raw(record.phone),
            raw(record.note),
        )
        is SyncServiceRecord -> listOfNotNull(
            record.defaultDurationMinutes.takeIf { it > 0 }?.let(::minutes),
        )
        is SyncCalendarBlockRecord -> listOfNotNull(raw(record.note))
        is SyncClientPackageRecord -> listOfNotNull(
            SyncSnapshotLine.Counted(R.string.sync_detail_units, record.totalUnits),
            record.priorUsedUnits?.let {
                // A null priorUsedUnits yields null here and listOfNotNull drops it, so a package
                // snapshot has either two lines (units and status) or three.
                SyncSnapshotLine.Counted(R.string.sync_detail_prior_used_units, it)
            },
            SyncSnapshotLine.Label(packageStatusRes(record.status)),
        )
        is SyncAppointmentRecord -> listOfNotNull(
            minutes(record.durationMinutes),
            raw(record.note),
        )
        is SyncClientLedgerEntryRecord -> listOfNotNull(raw(record.note))
        is SyncExpenseRecord -> listOfNotNull(raw(record.note))
        is SyncWorkScheduleRecord -> listOfNotNull(raw(record.timeZoneIdentifier))
        is SyncWorkScheduleVersionRecord -> emptyList()
        is SyncWorkScheduleIntervalRecord -> emptyList()
        is SyncScheduleDayOverrideRecord -> emptyList()
        is SyncScheduleDayOverrideIntervalRecord -> emptyList()
        else -> emptyList()
    }

    /**
     * Null, empty and whitespace-only values give null, so listOfNotNull omits them. Any other
     * value is wrapped as is, without trimming, so a value with spaces around it keeps those
     * spaces.
     */
    private fun raw(value: String?): SyncSnapshotLine.Raw? =
        value?.takeIf { it.isNotBlank() }?.let(SyncSnapshotLine::Raw)

    /**
     * Does no range check: the service branch drops non-positive durations before calling, while
     * the appointment branch passes its duration straight through, so 0 still yields a line.
     */
    private fun minutes(value: Int): SyncSnapshotLine.Counted =
        SyncSnapshotLine.Counted(R.string.sync_detail_duration_minutes, value)

    /**
     * Like entityTitleRes, this when has no else branch, so a new ClientPackageStatus value must
     * get a label here before the code compiles.
     */
    @StringRes
    private fun packageStatusRes(status: ClientPackageStatus): Int = when (status) {
        ClientPackageStatus.ACTIVE -> R.string.sync_detail_package_active
        ClientPackageStatus.CANCELLED -> R.string.sync_detail_package_cancelled
    }

    /** Выбирает форму множественного числа по правилу русского языка (one/few/many). */
    @StringRes
    fun countLabelRes(count: Int): Int {
        // Kotlin % keeps the sign of count, so a negative count gives negative remainders, matches
        // none of the ranges below and falls to the many form; for example, -1 gives mod10 of -1.
        val mod100 = count % 100
        val mod10 = count % 10
        // Branch order matters: the 11..14 check must come before the last-digit checks, otherwise
        // 11 would match mod10 == 1 and get the one form.
        return when {
            // Teens are judged by the last two digits: 11, 12 and 114 (mod100 of 14) all take the
            // many form.
            mod100 in 11..14 -> R.string.sync_conflicts_count_many
            // 1, 21 and 101 end in 1 outside the teens and take the one form.
            mod10 == 1 -> R.string.sync_conflicts_count_one
            // 2, 23 and 104 take the few form; 0, 5 and 20 reach else and take many.
            mod10 in 2..4 -> R.string.sync_conflicts_count_few
            else -> R.string.sync_conflicts_count_many
        }
    }

    /** Согласованная с [countLabelRes] форма для accessibility-описания бейджа. */
    @StringRes
    fun conflictsA11yRes(count: Int): Int {
        // Repeats the remainders and branch order of countLabelRes; any change to the plural rule
        // must be made in both so the badge text and its accessibility description name the same
        // form.
        val mod100 = count % 100
        val mod10 = count % 10
        return when {
            // For example, 12 gives the many description here, just as countLabelRes gives the
            // many label.
            mod100 in 11..14 -> R.string.sync_attention_conflicts_a11y_many
            mod10 == 1 -> R.string.sync_attention_conflicts_a11y_one
            mod10 in 2..4 -> R.string.sync_attention_conflicts_a11y_few
            else -> R.string.sync_attention_conflicts_a11y_many
        }
    }

    /** Текст бейджа: числа больше 99 показываются как «99+». */
    fun badgeText(count: Int): String = if (count > 99) "99+" else count.toString()
}
