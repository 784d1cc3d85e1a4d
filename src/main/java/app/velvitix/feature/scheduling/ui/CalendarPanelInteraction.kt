/*
 * Tracks two separate calendar panel gestures: horizontal paging and vertical expand/collapse. A
 * page drag is accepted only when nothing is animating and the expansion is at rest. dragPage then
 * moves the offset, and settlePage animates to a neighbouring page or back to rest and calls the
 * caller's commit. After a commit it keeps a pending index shift until notifyContentChanged or a
 * 400 ms wait clears it. Expansion drags record a start progress, resolveExpansionTarget uses it
 * to choose an end, and settleExpansion animates there. All observable fields are Compose snapshot
 * state, so composables reading them see each change.
 */
package app.velvitix.feature.scheduling.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds calendar panel gesture state: the horizontal page offset and the
 * vertical expansion [progress] (`0` collapsed, `1` expanded), each driven by
 * its own animation job in [scope].
 */
internal class CalendarPanelInteraction(
    private val scope: CoroutineScope,
) {
    var progress by mutableFloatStateOf(0f)
        private set
    var pageOffset by mutableFloatStateOf(0f)
        private set

    var isTransitioning by mutableStateOf(false)
        private set
    var isPaging by mutableStateOf(false)
        private set
    /**
     * True only between a page commit and its content change, so notifyContentChanged ignores
     * calls made outside that window.
     */
    private var awaitsPageCommit by mutableStateOf(false)

    /** Shift added to page indices for [pendingPageShiftBase] until the content change is seen. */
    var pendingPageShift by mutableIntStateOf(0)
        private set
    /**
     * Compared by identity in pageShift, so only the exact object passed to settlePage receives
     * the shift.
     */
    private var pendingPageShiftBase: Any? by mutableStateOf(null)
    private var firstRevealCancelled by mutableStateOf(false)

    val isBusy: Boolean get() = isTransitioning || isPaging
    val isDraggingExpansion: Boolean get() = expansionDragStart != null
    /**
     * Values within 0.001 of either end count as settled, so a partly expanded or moving panel
     * blocks page drags.
     */
    val isSettled: Boolean get() = progress <= 0.001f || progress >= 0.999f
    val isFirstRevealCancelled: Boolean get() = firstRevealCancelled

    private var pageWidthPx = 0f
    private var pageJob: Job? = null
    private var expansionJob: Job? = null
    /**
     * Progress when the current expansion drag began, or null when no drag is active.
     */
    private var expansionDragStart: Float? = null

    fun setPageWidth(value: Float) {
        pageWidthPx = value
    }

    /**
     * Cancelling a job that still holds a pending shift lets its finally block clear that shift.
     */
    fun beginPageDrag(): Boolean {
        if (isBusy || !isSettled) return false
        pageJob?.cancel()
        pageJob = null
        awaitsPageCommit = false
        pageOffset = 0f
        return true
    }

    /**
     * Example: with a pending shift of 1 and projection identical to the base, this gives 1; for
     * another object or a zero shift it gives 0.
     */
    fun pageShift(projection: Any?): Int =
        pendingPageShift.takeIf { it != 0 && projection === pendingPageShiftBase } ?: 0

    /**
     * Example: offset 3 with a shift of 1 gives index 4, keeping the committed page shown until
     * the content catches up.
     */
    fun pageIndex(offset: Int, projection: Any?): Int = offset + pageShift(projection)

    /** Moves the page offset, clamped to one page width either way. */
    fun dragPage(delta: Float) {
        // Width is zero until setPageWidth reports a layout size, so drags before that are
        // ignored.
        if (pageWidthPx <= 0f) return
        pageOffset = (pageOffset + delta).coerceIn(-pageWidthPx, pageWidthPx)
    }

    /**
     * Example: with width 300, direction 1 animates the offset to -300, direction -1 to 300, and 0
     * back to 0 without committing.
     */
    fun settlePage(direction: Int, base: Any?, commit: () -> Unit) {
        pageJob?.cancel()
        pageJob = scope.launch {
            try {
                if (pageWidthPx > 0f) {
                    isPaging = direction != 0
                    val start = pageOffset
                    val target = when {
                        direction > 0 -> -pageWidthPx
                        direction < 0 -> pageWidthPx
                        else -> 0f
                    }
                    animate(
                        start,
                        target,
                        animationSpec = tween(200, easing = CALENDAR_EASE_OUT),
                    ) { value, _ -> pageOffset = value }
                    if (direction != 0) {
                        // Only the first unseen commit records a shift. If one is still pending,
                        // the existing shift and base are kept and the offset is not reset here.
                        val immediateCommit = pendingPageShift == 0
                        isPaging = false
                        awaitsPageCommit = true
                        if (immediateCommit) {
                            pendingPageShift = direction
                            pendingPageShiftBase = base
                            pageOffset = 0f
                        }
                        commit()
                        // Held until notifyContentChanged cancels this job or the
                        // timeout ends; the finally block then clears the shift.
                        delay(400)
                    }
                } else if (direction != 0) {
                    // With no known width, the commit happens at once and no shift is held.
                    commit()
                }
            } finally {
                // Runs on normal completion, after the timeout, or on cancellation, so every exit
                // leaves paging at rest.
                isPaging = false
                awaitsPageCommit = false
                pendingPageShift = 0
                pendingPageShiftBase = null
                pageOffset = 0f
            }
        }
    }

    fun notifyContentChanged() {
        if (!awaitsPageCommit) return
        // Cancelling triggers the job's finally block, which repeats these resets.
        pageJob?.cancel()
        pageJob = null
        isPaging = false
        awaitsPageCommit = false
        pendingPageShift = 0
        pendingPageShiftBase = null
        pageOffset = 0f
    }

    fun onPanelDisposed() {
        endExpansionDrag()
    }

    fun beginExpansionDrag() {
        cancelFirstReveal()
        expansionDragStart = progress
    }

    fun dragExpansion(deltaProgress: Float) {
        // A drag that arrives without beginExpansionDrag takes the current progress as its start.
        expansionDragStart = expansionDragStart ?: progress
        progress = (progress + deltaProgress).coerceIn(0f, 1f)
    }

    /**
     * Returns true to expand. Example: start 1, progress 0.7, predicted delta -0.1 gives 0.6,
     * which is not above 0.66, so the result is false.
     */
    fun resolveExpansionTarget(predictedDelta: Float): Boolean {
        val start = expansionDragStart ?: progress
        val predicted = (progress + predictedDelta).coerceIn(0f, 1f)
        return when {
            // From collapsed, either the current or the predicted progress may
            // expand; from expanded, both must stay above the threshold to keep
            // it open; from the middle, the nearer end wins.
            start <= 0.001f -> progress >= 0.34f ||
                predicted >= 0.34f
            start >= 0.999f -> progress > 0.66f &&
                predicted > 0.66f
            else -> predicted >= 0.5f
        }
    }

    fun endExpansionDrag() {
        expansionDragStart = null
    }

    fun settleExpansion(expanded: Boolean) {
        endExpansionDrag()
        // The cancelled job's finally block clears isTransitioning before the new job sets it
        // again.
        expansionJob?.cancel()
        expansionJob = scope.launch {
            animateProgressTo(
                if (expanded) 1f else 0f,
                300,
                marksTransition = true,
            )
        }
    }

    suspend fun awaitExpansionSettled(expanded: Boolean) {
        settleExpansion(expanded)
        // Returns when this animation ends or is cancelled by a later settle or reset.
        expansionJob?.join()
    }

    /**
     * Runs in the caller's coroutine rather than expansionJob, so the caller controls its
     * cancellation.
     */
    suspend fun revealHint(spec: CalendarExpansionFirstRevealSpec) {
        // Not marked as a transition, so the panel does not report busy during the hint.
        animateProgressTo(
            spec.targetProgress,
            spec.animationMillis,
            marksTransition = false,
        )
        delay(spec.holdMillis)
        animateProgressTo(
            0f,
            spec.animationMillis,
            marksTransition = false,
        )
    }

    fun cancelFirstReveal() {
        // The flag is never cleared here. Callers read it through isFirstRevealCancelled.
        firstRevealCancelled = true
    }

    fun resetProgress(expanded: Boolean) {
        endExpansionDrag()
        expansionJob?.cancel()
        expansionJob = null
        isTransitioning = false
        // Jumps straight to the end value without animating.
        progress = if (expanded) 1f else 0f
    }

    private suspend fun animateProgressTo(
        target: Float,
        durationMillis: Int,
        marksTransition: Boolean = true,
    ) {
        if (marksTransition) isTransitioning = true
        try {
            animate(
                initialValue = progress,
                targetValue = target,
                animationSpec = tween(
                    durationMillis = durationMillis,
                    easing = CALENDAR_EASE_IN_OUT,
                ),
            ) { value, _ -> progress = value }
            // Skipped when the animation is cancelled, which leaves progress wherever the last
            // frame put it.
            progress = target
        } finally {
            if (marksTransition) isTransitioning = false
        }
    }
}
