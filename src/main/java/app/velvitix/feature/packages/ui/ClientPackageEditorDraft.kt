/*
 * Holds the editor's form values. The price stays as raw text until it is parsed, and purchasedAt
 * has no default, so callers must pass it, even as null.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.feature.packages.domain.ClientPackageInput
import java.time.LocalDate

data class ClientPackageEditorDraft(
    val title: String = "",
    val totalUnits: Int = ClientPackageInput.DEFAULT_TOTAL_UNITS,
    val priceText: String = "",
    val purchasedAt: LocalDate?,
    val startsAt: LocalDate? = null,
    val expiresAt: LocalDate? = null,
)
