/*
 * Tags a toast with the presenter-assigned id used to match dismissals.
 */
package app.velvitix.core.designsystem

data class VelvitixToastMessage(val id: Long, val toast: VelvitixToast)
