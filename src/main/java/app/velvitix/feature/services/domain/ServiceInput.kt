/*
 * Carries the fields for a service. normalizedOrNull returns a copy whose title comes from
 * DomainText.required, or null when the title, duration or optional price fails its check.
 */
package app.velvitix.feature.services.domain

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.DomainValueLimits

data class ServiceInput(val title: String, val defaultDurationMinutes: Int = 60, val defaultPriceMinor: Long? = null) {
    internal fun normalizedOrNull(): ServiceInput? {
        val normalizedTitle = DomainText.required(title) ?: return null
        if (!DomainValueLimits.isValidDurationMinutes(defaultDurationMinutes)) return null
        if (!DomainValueLimits.isValidOptionalPositivePrice(defaultPriceMinor)) return null
        // Only the title is replaced; duration and price pass through unchanged once their limits
        // hold.
        return ServiceInput(
            title = normalizedTitle,
            defaultDurationMinutes = defaultDurationMinutes,
            defaultPriceMinor = defaultPriceMinor,
        )
    }
}
