package app.velvitix.core.designsystem

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvitix.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

data class VelvitixToast(
    val title: String,
    val style: VelvitixToastStyle = VelvitixToastStyle.INFO,
    val durationMillis: Int = style.defaultDurationMillis,
) {
    /**
     * Duration is ignored, so toasts that differ only in durationMillis count as the same message.
     */
    fun isSameMessage(other: VelvitixToast): Boolean =
        title == other.title && style == other.style

    /**
     * With touch exploration on, every toast stays 30 seconds, whatever its own duration.
     */
    fun autoDismissDurationMillis(isTouchExplorationEnabled: Boolean): Int =
        if (isTouchExplorationEnabled) ACCESSIBILITY_DURATION_MILLIS else durationMillis

    companion object {
        const val DEFAULT_DURATION_MILLIS = 3_500
        const val ACCESSIBILITY_DURATION_MILLIS = 30_000
        const val FAILURE_DURATION_MILLIS = 5_000
    }
}

/* The Compose host that renders the transient toast card over screen content.

   The consumer content is drawn full-size beneath an overlay that anchors a single card near the screen
   bottom; a newer message replaces the visible one (the row animates to the newest message) with no queue.
   The auto-dismiss duration depends on whether touch exploration is enabled, and while it is off a thin
   accent line counts the remaining time down toward the start edge over a faint track. The card can also
   be dismissed through its dismiss button or the accessibility dismiss action. */
val LocalVelvitixToast = staticCompositionLocalOf { VelvitixToastPresenter.Detached }

@Composable
fun VelvitixToastHost(
    presenter: VelvitixToastPresenter,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) = VelvitixToastHost(
    presenter = presenter,
    modifier = modifier,
    isTouchExplorationEnabled = null,
    content = content,
)

/* [isTouchExplorationEnabled] pins the touch-exploration state the host uses (null reads it live off
   `AccessibilityManager`). */
@Composable
internal fun VelvitixToastHost(
    presenter: VelvitixToastPresenter,
    modifier: Modifier,
    isTouchExplorationEnabled: Boolean?,
    content: @Composable () -> Unit,
) {
    // Filling the whole area lets the overlay's BottomCenter alignment refer to the screen bottom
    // rather than to the content's size.
    Box(modifier.fillMaxSize()) {
        // The content is drawn first, so the overlay that follows is drawn over it.
        CompositionLocalProvider(LocalVelvitixToast provides presenter) { content() }
        VelvitixToastOverlay(
            presenter = presenter,
            isTouchExplorationOverride = isTouchExplorationEnabled,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

@Composable
private fun VelvitixToastOverlay(
    presenter: VelvitixToastPresenter,
    isTouchExplorationOverride: Boolean?,
    modifier: Modifier = Modifier,
) {
    // The explicit override wins; otherwise the platform touch-exploration state is read live.
    val touchExploration = isTouchExplorationOverride ?: rememberTouchExplorationEnabled()
    // contentKey below is the message id. A replaced message with a new id animates in, while an
    // update that keeps the id swaps in place with no transition.
    AnimatedContent(
        targetState = presenter.current,
        modifier = modifier,
        transitionSpec = {
            slideInVertically { it } + fadeIn() togetherWith slideOutVertically { it } + fadeOut()
        },
        contentAlignment = Alignment.BottomCenter,
        contentKey = { it?.id },
        label = "velvitix-toast",
    ) { message ->
        if (message == null) Box(Modifier)
        else VelvitixToastCard(
            message = message,
            isTouchExplorationEnabled = touchExploration,
            onDismiss = { presenter.dismiss(message.id) },
            modifier = Modifier
                // Keep the card clear of the navigation bar and the keyboard, and above the tab bar.
                .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime))
                .padding(
                    start = VelvitixSpacing.large,
                    end = VelvitixSpacing.large,
                    bottom = TOAST_BOTTOM_INSET,
                ),
        )
    }
}

@Composable
private fun VelvitixToastCard(
    message: VelvitixToastMessage,
    isTouchExplorationEnabled: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val toast = message.toast
    val duration = toast.autoDismissDurationMillis(isTouchExplorationEnabled)
    // The auto hide fires under touch exploration too; only the countdown bar is skipped. onDismiss is
    // read through rememberUpdatedState so a new callback does not restart the timer.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // The countdown bar's remaining fraction (1 -> 0).
    val remaining = remember { mutableFloatStateOf(1f) }
    // Keyed on the message id and the duration, so recompositions of the same message keep the
    // running timer. A new id, or a duration change when touch exploration toggles, cancels and
    // restarts both the timer and the bar.
    LaunchedEffect(message.id, duration) {
        // The state is remembered across effect restarts, so a restart after a duration change
        // must refill the bar before counting again.
        remaining.floatValue = 1f
        // The countdown bar runs on frame time next to the auto-dismiss delay.
        if (!isTouchExplorationEnabled) launch { runCountdownBar(durationMillis = duration, remainingFraction = remaining) }
        delay(duration.toLong())
        // This runs after the full duration whether or not the bar has reached 0, and it still
        // runs when the bar was never started.
        currentOnDismiss()
    }
    val accent = accentColor(style = toast.style)
    val dismissButtonDescription = stringResource(R.string.toast_dismiss_action)
    /* The card floats at the toast elevation via the Surface shadow and carries a faint on-surface
       hairline so it separates on backgrounds close to its own surface. */
    Surface(
        modifier = modifier
            .widthIn(max = TOAST_MAX_WIDTH)
            .fillMaxWidth()
            // Pane title and traversal group for accessibility; the custom dismiss action mirrors the
            // dismiss button.
            .semantics(mergeDescendants = false) {
                paneTitle = toast.title
                isTraversalGroup = true
                dismiss(label = dismissButtonDescription) {
                    currentOnDismiss()
                    // Returning true reports the accessibility action as handled.
                    true
                }
            }
            .testTag(TOAST_TEST_TAG),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = TOAST_ELEVATION,
        border = BorderStroke(width = TOAST_BORDER_WIDTH, color = MaterialTheme.colorScheme.onSurface.copy(alpha = TOAST_BORDER_ALPHA)),
    ) {
        Column(
            modifier = Modifier.padding(
                start = VelvitixSpacing.large,
                top = VelvitixSpacing.small,
                end = VelvitixSpacing.small,
                bottom = VelvitixSpacing.medium,
            ),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            // Start-anchored content.
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter = painterResource(id = toast.style.iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(TOAST_ICON_SIZE),
                    tint = accent,
                )
                // The title is announced as a polite live region.
                Text(
                    text = toast.title,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = VelvitixSpacing.medium, top = VelvitixSpacing.small, bottom = VelvitixSpacing.small)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                )
                // The test tag names the dismiss control, not its glyph.
                IconButton(
                    onClick = { currentOnDismiss() },
                    modifier = Modifier
                        .size(TOAST_DISMISS_TARGET_SIZE)
                        .testTag(TOAST_DISMISS_TEST_TAG),
                ) {
                    // This is the same string as the custom dismiss action's label, so both
                    // dismiss paths are announced alike.
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = stringResource(R.string.toast_dismiss_action),
                        modifier = Modifier.size(TOAST_DISMISS_ICON_SIZE),
                    )
                }
            }
            // The countdown bar is shown only while touch exploration is off.
            if (!isTouchExplorationEnabled) {
                VelvitixToastCountdownBar(
                    accent = accent,
                    fraction = { remaining.floatValue },
                )
            }
        }
    }
}

/* Drives [remainingFraction] from 1 to 0 over [durationMillis] using frame time, i.e.
   1 - elapsed / duration, and returns once it reaches 0. */
private suspend fun runCountdownBar(
    durationMillis: Int,
    remainingFraction: MutableFloatState,
) {
    // The product is taken in Long so long durations cannot overflow Int; 4000 ms gives
    // 4_000_000_000 ns. The floor of 1 keeps a zero or negative duration from dividing by zero, so
    // such a bar drops to 0 on its first frame.
    val duration = (durationMillis.toLong() * NANOS_PER_MILLISECOND).coerceAtLeast(1L)
    var start = -1L
    while (true) {
        val done = withFrameNanos { now ->
            if (start < 0L) start = now
            val elapsed = (now - start).toFloat()
            // For example, 1_000_000_000 ns into a 4_000_000_000 ns duration gives 1 - 0.25 =
            // 0.75. The clamp keeps late frames from going below 0.
            remainingFraction.floatValue = (1f - elapsed / duration).coerceIn(0f, 1f)
            // This is the lambda's result: true once the bar is empty, which ends the loop.
            // Otherwise it keeps requesting one frame at a time.
            remainingFraction.floatValue <= 0f
        }
        if (done) break
    }
}

/* The countdown bar: a faint full-width track with an accent fill anchored to the start edge that
   shrinks as [fraction] (already normalized to what remains) decreases. */
@Composable
private fun VelvitixToastCountdownBar(
    accent: Color,
    fraction: () -> Float,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(end = VelvitixSpacing.small)
            .height(TOAST_COUNTDOWN_HEIGHT)
            .clipToBounds()
            .testTag(TOAST_COUNTDOWN_TEST_TAG)
            // The faint on-surface track behind the fill.
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = COUNTDOWN_TRACK_ALPHA), CircleShape),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The fraction is read inside the layer block, so each frame's new value only
                    // updates the layer and does not recompose the card.
                    scaleX = fraction()
                    // The pivot at x = 0 keeps the fill's start-side end fixed, so the fill
                    // shrinks toward it.
                    transformOrigin = TransformOrigin(pivotFractionX = 0f, pivotFractionY = 0.5f)
                }
                .background(accent.copy(alpha = COUNTDOWN_BAR_ALPHA), CircleShape),
        )
    }
}

@Composable
private fun accentColor(style: VelvitixToastStyle): Color = when (style) {
    VelvitixToastStyle.SUCCESS -> MaterialTheme.velvitixStatusColors.success.accent
    VelvitixToastStyle.WARNING -> MaterialTheme.velvitixStatusColors.warning.accent
    // Failure takes the theme's error color, while the other styles use the status palette
    // accents.
    VelvitixToastStyle.FAILURE -> MaterialTheme.colorScheme.error
    VelvitixToastStyle.INFO -> MaterialTheme.velvitixStatusColors.info.accent
}

/* Whether touch exploration is enabled (AccessibilityManager.isTouchExplorationEnabled), kept current
   through a TouchExplorationStateChangeListener. Falls back to false when no AccessibilityManager is
   available. */
@Composable
fun rememberTouchExplorationEnabled(): Boolean {
    val context = LocalContext.current
    val accessibilityManager = remember(context) {
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
    }
    val enabled = remember(accessibilityManager) {
        // This is the value for the first composition, before the listener is attached.
        mutableStateOf(accessibilityManager?.isTouchExplorationEnabled ?: false)
    }
    DisposableEffect(accessibilityManager) {
        val manager = accessibilityManager
        // DisposableEffect must end with onDispose even when nothing was registered.
        if (manager == null) onDispose {}
        else {
            val listener = AccessibilityManager.TouchExplorationStateChangeListener { enabled.value = it }
            manager.addTouchExplorationStateChangeListener(listener)
            // This re-reads the state after registering, so a change between the initial read and
            // registration is not lost.
            enabled.value = manager.isTouchExplorationEnabled
            onDispose { manager.removeTouchExplorationStateChangeListener(listener) }
        }
    }
    return enabled.value
}

private const val NANOS_PER_MILLISECOND = 1_000_000L

/* Lifts the card above the tab bar. */
private val TOAST_BOTTOM_INSET = VelvitixTabBarMetrics.heightAboveNavigationInset + VelvitixTabBarMetrics.topMargin

/* The maximum card width; the card fills the available width below it. */
private val TOAST_MAX_WIDTH = 420.dp

/* The card's shadow elevation. */
private val TOAST_ELEVATION = 6.dp

/* The faint on-surface hairline separating the floating card from surfaces close to its own color. */
private val TOAST_BORDER_WIDTH = 1.dp
private const val TOAST_BORDER_ALPHA = 0.12f

private val TOAST_ICON_SIZE = 22.dp

/* The dismiss button's touch target size. */
private val TOAST_DISMISS_TARGET_SIZE = 48.dp

/* The dismiss button's stable test tag. */
const val TOAST_DISMISS_TEST_TAG = "velvitix-toast-dismiss"

internal val TOAST_DISMISS_ICON_SIZE = 18.dp

/* The countdown line and its faint track. */
private val TOAST_COUNTDOWN_HEIGHT = 3.dp
private const val COUNTDOWN_BAR_ALPHA = 0.85f
private const val COUNTDOWN_TRACK_ALPHA = 0.08f

/* The toast's stable test tags. */
const val TOAST_TEST_TAG = "velvitix-toast"
const val TOAST_COUNTDOWN_TEST_TAG = "velvitix-toast-countdown"
