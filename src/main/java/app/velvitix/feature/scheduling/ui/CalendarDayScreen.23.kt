package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.delay

@Composable
private fun rememberCalendarPanelInteraction(
    ready: CalendarDayUiState.Ready?,
    spec: CalendarExpansionFirstRevealSpec,
    onMarkFirstRevealShown: () -> Unit,
): CalendarPanelInteraction {
    val scope = rememberCoroutineScope()
    val interaction = remember(scope) { CalendarPanelInteraction(scope) }
    val isExpanded = ready?.isCalendarExpanded == true
    val lifecycleState = LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    var isRevealRunning by remember { mutableStateOf(false) }
    // The first-reveal hint only plays on a started, collapsed panel that has not shown it yet
    // (or is already running it).
    val canReveal = ready != null &&
        !isExpanded &&
        !interaction.isFirstRevealCancelled &&
        lifecycleState.value.isAtLeast(Lifecycle.State.STARTED) &&
        (ready.hasShownCalendarExpansionFirstReveal == false || isRevealRunning)

    LaunchedEffect(interaction, isExpanded, canReveal) {
        // A running drag owns progress, so the effect leaves it alone.
        if (interaction.isDraggingExpansion) return@LaunchedEffect
        val target = if (isExpanded) 1f else 0f
        if (canReveal) {
            interaction.resetProgress(isExpanded)
        } else if (kotlin.math.abs(interaction.progress - target) <= 0.001f) {
            interaction.resetProgress(isExpanded)
        } else {
            interaction.awaitExpansionSettled(isExpanded)
        }
    }

    LaunchedEffect(interaction, canReveal) {
        if (!canReveal) return@LaunchedEffect
        try {
            // If canReveal turns false during the delay (panel expanded, lifecycle below STARTED),
            // the effect is cancelled before the hint is marked shown.
            delay(spec.delayMillis)
            // Set before marking shown so canReveal stays true once the shown flag flips.
            // Otherwise this effect would restart and cancel the hint midway.
            isRevealRunning = true
            onMarkFirstRevealShown()
            interaction.revealHint(spec)
        } finally {
            // Runs on cancellation too, so canReveal falls back to depending on the shown flag.
            isRevealRunning = false
        }
    }
    return interaction
}

private val CALENDAR_TITLE_MAX_WIDTH = 220.dp

@Composable
private fun CalendarHeaderTitle(
    title: String,
    immersiveOpacityProvider: () -> Float,
    isAccessibilityDescriptionEnabled: Boolean,
) {
    Text(
        text = title,
        modifier = Modifier
            .widthIn(max = CALENDAR_TITLE_MAX_WIDTH)
            .graphicsLayer {
                // Keeps alpha within 0..1 whatever the provider returns.
                alpha = immersiveOpacityProvider().coerceIn(0f, 1f)
            }
            .then(
                if (isAccessibilityDescriptionEnabled) {
                    Modifier
                } else {
                    // Hides the title from accessibility services.
                    Modifier.clearAndSetSemantics { }
                },
            ),
        style = MaterialTheme.typography.titleLarge,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        textAlign = TextAlign.Center,
    )
}
