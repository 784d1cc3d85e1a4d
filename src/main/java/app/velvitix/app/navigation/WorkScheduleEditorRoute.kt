/*
 * Serializable route holding one optional string id, which defaults to null when omitted.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * As a data class, two routes with equal ids compare equal.
 */
@Serializable
@SerialName("work_schedule_editor")
internal data class WorkScheduleEditorRoute(
    val replacingVersionId: String? = null,
) : VelvitixRoute
