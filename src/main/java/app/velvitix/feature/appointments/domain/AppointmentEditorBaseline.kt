/*
 * Pairs an editor draft with the billing option, price and package it started from.
 */
package app.velvitix.feature.appointments.domain

import java.util.UUID

data class AppointmentEditorBaseline(
    val draft: AppointmentEditorDraft,
    val initialBillingOption: AppointmentBillingOption,
    val initialPriceMinor: Long?,
    val initialPackageId: UUID?,
) {
    /**
     * Null unless billing started as PACKAGE.
     */
    val effectivePackageId: UUID?
        get() = initialPackageId.takeIf { initialBillingOption == AppointmentBillingOption.PACKAGE }
}
