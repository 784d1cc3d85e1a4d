/*
 * Pairs the state the reducer produces with an optional effect, null when there is none.
 */
package app.velvitix.feature.appointments.domain

data class AppointmentEditorReduction(
    val state: AppointmentEditorState,
    val effect: AppointmentEditorEffect? = null,
)
