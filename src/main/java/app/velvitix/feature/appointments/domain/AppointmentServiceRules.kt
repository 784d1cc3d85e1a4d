/*
 * Turns stored services and appointment service lines into editable line drafts and summarizes
 * those drafts. activeServices drops archived services and orders the rest by localized natural
 * title, then creation time, then id text. lineDrafts and lastClientServiceSuggestion read an
 * appointment's stored lines in AppointmentServiceLine.ORDERING. When an appointment has no lines,
 * they fall back to a single draft built from the appointment's own serviceName, duration and
 * price. The summary helpers fold drafts into one name, a total duration and a price, and every
 * loop and comparison calls the supplied cancellationCheckpoint so long inputs can be interrupted.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.common.text.LocalizedNaturalTextComparator
import app.velvitix.core.domain.CheckedArithmetic
import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.Service
import java.util.Locale
import java.util.UUID

object AppointmentServiceRules {
    fun activeServices(
        services: List<Service>,
        locale: Locale = Locale.forLanguageTag("ru-RU"),
        cancellationCheckpoint: () -> Unit = {},
    ): List<Service> {
        val textComparator = LocalizedNaturalTextComparator(locale, cancellationCheckpoint)
        val activeServices = mutableListOf<Service>()
        for (service in services) {
            cancellationCheckpoint()
            if (!service.isArchived) {
                activeServices.add(service)
            }
        }
        // Ties on title fall to createdAt and then to the id string, so services with equal titles
        // still come out in one repeatable order.
        return activeServices.sortedWith { left, right ->
            cancellationCheckpoint()
            val titleComparison = textComparator.compare(left.title, right.title)
            when {
                titleComparison != 0 -> titleComparison
                else -> left.createdAt.compareTo(right.createdAt).takeIf { it != 0 }
                    ?: left.id.toString().compareTo(right.id.toString())
            }
        }
    }

    fun draft(
        service: Service,
        newId: () -> UUID,
    ): AppointmentServiceLineDraft =
        AppointmentServiceLineDraft(
            id = newId(),
            serviceId = service.id,
            title = service.title,
            durationMinutes = service.defaultDurationMinutes,
            priceMinor = service.defaultPriceMinor,
        )

    fun draft(line: AppointmentServiceLine): AppointmentServiceLineDraft =
        AppointmentServiceLineDraft(
            id = line.id,
            serviceId = line.serviceId,
            title = line.title,
            durationMinutes = line.durationMinutes,
            priceMinor = line.priceMinor,
        )

    /**
     * Gives null when the appointment has no serviceName, and also whenever createOrNull declines
     * the values.
     */
    fun fallbackDraft(
        appointment: Appointment,
        newId: () -> UUID,
    ): AppointmentServiceLineDraft? {
        val fallbackTitle = appointment.serviceName ?: return null
        return AppointmentServiceLineDraft.createOrNull(
            id = newId(),
            title = fallbackTitle,
            durationMinutes = appointment.durationMinutes,
            priceMinor = appointment.priceMinor,
        )
    }

    fun lineDrafts(
        appointment: Appointment?,
        serviceLines: List<AppointmentServiceLine>,
        newId: () -> UUID,
        cancellationCheckpoint: () -> Unit = {},
    ): List<AppointmentServiceLineDraft> {
        // With no appointment there is nothing to match, so the result is empty and newId is never
        // called.
        if (appointment == null) return emptyList()
        val exactMatches = mutableListOf<AppointmentServiceLine>()
        for (line in serviceLines) {
            cancellationCheckpoint()
            if (line.appointmentId == appointment.id) {
                exactMatches.add(line)
            }
        }
        val existing = exactMatches
            .sortedWith(AppointmentServiceLine.ORDERING)
            .map { line -> draft(line) }
        // Stored lines win outright: the fallback built from the appointment's own fields is used
        // only when no line carries this appointment's id.
        if (existing.isNotEmpty()) return existing
        return fallbackDraft(appointment, newId)?.let(::listOf).orEmpty()
    }

    /**
     * Titles are joined with a comma and space, for example "Cut" and "Color" become "Cut, Color",
     * and the joined text goes through DomainText.optional.
     */
    fun appointmentServiceName(drafts: List<AppointmentServiceLineDraft>): String? =
        DomainText.optional(drafts.joinToString(", ") { line -> line.title })

    /**
     * An empty list gives null rather than zero, so having no services stays distinct from a
     * zero-minute total.
     */
    fun totalDurationMinutes(drafts: List<AppointmentServiceLineDraft>): Int? =
        if (drafts.isEmpty()) null else CheckedArithmetic.sumIntsOrNull(drafts.map { line -> line.durationMinutes })

    /**
     * One unknown price makes the whole total null: prices 500 and null give null here, while
     * knownPriceMinor gives 500.
     */
    fun totalPriceMinor(drafts: List<AppointmentServiceLineDraft>): Long? =
        if (drafts.isEmpty() || drafts.any { line -> line.priceMinor == null }) {
            null
        } else {
            CheckedArithmetic.sumOrNull(drafts.map { line -> requireNotNull(line.priceMinor) })
        }

    /**
     * Sums only the prices that are set, and gives null when none are set.
     */
    fun knownPriceMinor(drafts: List<AppointmentServiceLineDraft>): Long? =
        drafts.mapNotNull { line -> line.priceMinor }
            .takeIf { it.isNotEmpty() }
            ?.let(CheckedArithmetic::sumOrNull)

    fun lastClientServiceSuggestion(
        clientId: UUID,
        appointments: List<Appointment>,
        serviceLines: List<AppointmentServiceLine>,
        newId: () -> UUID,
        excludingAppointmentId: UUID? = null,
        cancellationCheckpoint: () -> Unit = {},
    ): LastClientServiceSuggestion? {
        // Lines are grouped once, so each candidate appointment later costs one map lookup instead
        // of another pass over all lines.
        val linesByAppointmentId = mutableMapOf<UUID, MutableList<AppointmentServiceLine>>()
        for (line in serviceLines) {
            cancellationCheckpoint()
            linesByAppointmentId
                .getOrPut(line.appointmentId) { mutableListOf() }
                .add(line)
        }
        val candidates = mutableListOf<Appointment>()
        for (appointment in appointments) {
            cancellationCheckpoint()
            // Keeps only this client's appointments that are not deleted, and skips the
            // appointment named by excludingAppointmentId.
            if (appointment.clientId == clientId && !appointment.isDeleted && appointment.id != excludingAppointmentId) {
                candidates.add(appointment)
            }
        }
        // Newest start comes first, then the later createdAt, with the id string as the final
        // tie-break.
        val mostRecentAppointments = candidates.sortedWith(
            compareByDescending<Appointment> { appointment -> appointment.startsAt }
                .thenByDescending { appointment -> appointment.createdAt }
                .thenBy { appointment -> appointment.id.toString() },
        )
        for (appointment in mostRecentAppointments) {
            cancellationCheckpoint()
            // Copies get fresh ids so the suggestion does not reuse the stored lines' ids.
            val storedDrafts = linesByAppointmentId[appointment.id]
                .orEmpty()
                .sortedWith(AppointmentServiceLine.ORDERING)
                .map { line ->
                    cancellationCheckpoint()
                    draft(line).copy(id = newId())
                }
            if (storedDrafts.isNotEmpty()) {
                return LastClientServiceSuggestion(
                    serviceLines = storedDrafts,
                    priceMinor = totalPriceMinor(storedDrafts) ?: appointment.priceMinor ?: knownPriceMinor(storedDrafts),
                )
            }
            // An appointment with neither lines nor a usable fallback is skipped, and the search
            // moves on to the next older appointment.
            fallbackDraft(appointment, newId)?.let { fallback ->
                return LastClientServiceSuggestion(listOf(fallback), fallback.priceMinor ?: appointment.priceMinor)
            }
        }
        // Reached only when no candidate appointment yields any draft.
        return null
    }
}
