/*
 * Supplies a ViewModel that owns one toast presenter, plus a factory the caller passes to a
 * ViewModelProvider so that provider builds it.
 */
package app.velvitix.app.environment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import app.velvitix.core.designsystem.VelvitixToastPresenter

/**
 * Holds a single toast presenter for the root scope so it survives
 * configuration changes.
 */
internal class VelvitixToastViewModel : ViewModel() {
    val presenter = VelvitixToastPresenter()

    companion object {
        fun factory(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Rejects other requested classes with IllegalArgumentException, so the unchecked
                // cast below only runs when the result fits the requested type.
                require(modelClass.isAssignableFrom(VelvitixToastViewModel::class.java)) {
                    "Unexpected ViewModel class $modelClass"
                }
                return VelvitixToastViewModel() as T
            }
        }
    }
}
