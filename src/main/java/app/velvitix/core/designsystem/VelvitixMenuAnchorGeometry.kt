/*
 * Holds an anchor's size, top offset and window size as Compose state, so composables that read
 * them recompose whenever one is reassigned.
 */
package app.velvitix.core.designsystem

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize

class VelvitixMenuAnchorGeometry {
    var size by mutableStateOf(IntSize.Zero)
    var top by mutableIntStateOf(0)
    var windowSize by mutableStateOf(IntSize.Zero)
}
