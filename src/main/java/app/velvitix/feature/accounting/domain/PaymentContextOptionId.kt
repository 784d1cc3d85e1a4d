/*
 * Tags a UUID as either an appointment or a client package id, keeping the two kinds apart.
 */
package app.velvitix.feature.accounting.domain

import java.util.UUID

sealed interface PaymentContextOptionId {
    val value: UUID

    data class Appointment(override val value: UUID) : PaymentContextOptionId

    data class ClientPackage(override val value: UUID) : PaymentContextOptionId
}
