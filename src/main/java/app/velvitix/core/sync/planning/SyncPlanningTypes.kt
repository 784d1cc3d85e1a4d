/*
 * Builds a planning exception and turns the subject into text, using an empty string when the
 * subject is null.
 */
package app.velvitix.core.sync.planning

internal fun planningError(
  kind: SyncValidationPlanningException.Kind,
  subject: Any?,
): SyncValidationPlanningException = SyncValidationPlanningException(kind, subject?.toString() ?: "")
