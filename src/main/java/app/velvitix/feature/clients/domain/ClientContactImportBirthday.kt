/*
 * Keeps one imported birthday both as a calendar date and as an instant.
 */
package app.velvitix.feature.clients.domain

import java.time.Instant
import java.time.LocalDate

data class ClientContactImportBirthday(
    val localDate: LocalDate,
    val instant: Instant,
)
