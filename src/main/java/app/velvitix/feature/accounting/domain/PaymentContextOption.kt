/*
 * Describes one payable option for either an appointment or a client package, with a title, a
 * positive outstanding amount and a sort date; the init block ties the attached object to the id.
 */
package app.velvitix.feature.accounting.domain

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.ClientPackage
import java.time.Instant

data class PaymentContextOption(
    val id: PaymentContextOptionId,
    val title: String,
    val outstandingAmountMinor: Long,
    val sortDate: Instant,
    val appointment: Appointment? = null,
    val clientPackage: ClientPackage? = null,
) {
    init {
        // Zero throws, so a fully paid item cannot become an option.
        require(outstandingAmountMinor > 0L)
        // Exactly one target, and it must match the id's kind and value.
        require((appointment == null) != (clientPackage == null))
        // A non-Appointment id casts to null, so appointment must then be null; a ClientPackage id
        // with an appointment attached fails here.
        require(appointment?.id == (id as? PaymentContextOptionId.Appointment)?.value)
        // Likewise, the package's id must equal the value of a ClientPackage id.
        require(clientPackage?.id == (id as? PaymentContextOptionId.ClientPackage)?.value)
    }
}
