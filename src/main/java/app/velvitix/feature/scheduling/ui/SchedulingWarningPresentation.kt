/*
 * Lists the three modes that SchedulingWarningFormatter uses to pick line wording.
 */
package app.velvitix.feature.scheduling.ui

internal enum class SchedulingWarningPresentation { WORK_SCHEDULE, DAY_OVERRIDE, CALENDAR_BLOCK }
