/*
 * Exposes Appointment::blocksScheduling as a plain predicate for filtering appointments.
 */
package app.velvitix.feature.today.ui

import app.velvitix.core.domain.model.Appointment

internal val BlocksSchedulingReference: (Appointment) -> Boolean
    get() = Appointment::blocksScheduling
