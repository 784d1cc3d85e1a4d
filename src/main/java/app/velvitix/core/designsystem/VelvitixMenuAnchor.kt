/*
 * Shows a dropdown menu in a popup tied to arbitrary anchor content, and animates it open from and
 * closed toward that anchor. VelvitixMenuAnchor records the anchor's size, window top and window
 * size in a shared geometry holder, and drives a MutableTransitionState from the expanded flag.
 * VelvitixMenuPopup reads that geometry to pick the starting scale and a height cap. Its position
 * provider's callback writes back the transform origin and whether the menu covers the anchor.
 * That overlap flag returns to the anchor, which fades out while a covering menu is open. The
 * top-level helper functions are pure pixel calculations.
 */
package app.velvitix.core.designsystem

import app.velvitix.R
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Wraps the anchor so its geometry is measured on every layout and hands that geometry, the
 * transition state and the overlap flag to the popup rendered beside it.
 */
@Composable
fun VelvitixMenuAnchor(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    actions: List<VelvitixMenuAction>,
    modifier: Modifier = Modifier,
    anchor: @Composable () -> Unit,
) {
    val expandedState = remember { MutableTransitionState(false) }
    // Assigned on every recomposition; the transition in VelvitixMenuSurface animates currentState
    // toward this target.
    expandedState.targetState = expanded

    // Starts true, so on the first expansion the anchor begins hiding before the position callback
    // has reported whether the menu really covers it.
    val overlapsAnchor = remember { mutableStateOf(true) }
    val anchorHidden = expanded && overlapsAnchor.value
    val anchorAlpha by animateFloatAsState(
        targetValue = if (anchorHidden) 0f else 1f,
        animationSpec = if (anchorHidden) {
            // The fade-out is near-instant, so the anchor disappears as the menu starts growing
            // over it.
            tween(durationMillis = ANCHOR_FADE_OUT_MILLIS, easing = LinearEasing)
        } else {
            // This easing's control points keep the curve low for most of the 245 ms. The anchor
            // therefore stays mostly transparent while the 170 ms close animation runs and
            // reappears late.
            tween(durationMillis = ANCHOR_FADE_IN_MILLIS, easing = AnchorFadeInEasing)
        },
        label = "VelvitixMenuAnchorAlpha",
    )
    val anchorGeometry = remember { VelvitixMenuAnchorGeometry() }

    Box(modifier = modifier) {
        Box(
            modifier = Modifier
                .onSizeChanged { size -> anchorGeometry.size = size }
                .onGloballyPositioned { coordinates ->
                    anchorGeometry.windowSize = coordinates.findRootCoordinates().size
                    // The top is in window pixels so it can be compared with the window height and
                    // safe-drawing insets in menuMaxHeight.
                    anchorGeometry.top = coordinates.positionInWindow().y.roundToInt()
                }
                .graphicsLayer { alpha = anchorAlpha }
                .semantics(mergeDescendants = false) {
                    // While the anchor is invisible it is also removed from accessibility, so
                    // screen readers do not announce content that is covered.
                    if (anchorHidden) hideFromAccessibility()
                },
        ) {
            anchor()
        }
        VelvitixMenuPopup(
            expandedState = expandedState,
            onDismissRequest = onDismissRequest,
            actions = actions,
            anchorGeometry = anchorGeometry,
            overlapsAnchor = overlapsAnchor,
        )
    }
}

@Composable
private fun VelvitixMenuPopup(
    expandedState: MutableTransitionState<Boolean>,
    onDismissRequest: () -> Unit,
    actions: List<VelvitixMenuAction>,
    anchorGeometry: VelvitixMenuAnchorGeometry,
    overlapsAnchor: MutableState<Boolean>,
) {
    // The popup stays composed while either state is true. It therefore remains on screen during
    // the close animation and leaves only once currentState has settled to false.
    if (!expandedState.currentState && !expandedState.targetState) return

    val anchorSize = anchorGeometry.size
    val anchorTop = anchorGeometry.top
    val viewWindowSize = anchorGeometry.windowSize
    val transformOrigin = remember { mutableStateOf(TransformOrigin.Center) }
    val density = LocalDensity.current
    val menuSafeInsets = WindowInsets.safeDrawing
    val safeInsets = MenuSafeInsets(
        top = menuSafeInsets.getTop(density),
        bottom = menuSafeInsets.getBottom(density),
        left = menuSafeInsets.getLeft(density, LocalLayoutDirection.current),
        right = menuSafeInsets.getRight(density, LocalLayoutDirection.current),
    )
    // The provider is rebuilt only when insets or window size change. Its callback writes the
    // shared transformOrigin and overlapsAnchor states each time the popup is positioned.
    val menuPositionProvider = remember(safeInsets, viewWindowSize) {
        VelvitixMenuPositionProvider(
            insets = safeInsets,
            anchorWindowSize = viewWindowSize,
            onPositionCalculated = { anchor, menu ->
                transformOrigin.value = menuTransformOrigin(anchor, menu)
                overlapsAnchor.value = menuCoversAnchor(anchor, menu)
            },
        )
    }

    // The menu has not been measured yet, so its size is estimated from the action count to derive
    // the starting scale.
    val menuSize = estimatedMenuSize(actions.size, density)
    val menuOpenedFromScale = closedScaleFor(anchorSize, menuSize)
    Popup(
        popupPositionProvider = menuPositionProvider,
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(focusable = true, clippingEnabled = false),
    ) {
        val menuMaxHeightPx = menuMaxHeight(
            anchorTop = anchorTop,
            anchorHeight = anchorSize.height,
            windowHeight = viewWindowSize.height,
            insets = safeInsets,
        )
        VelvitixMenuSurface(
            expandedState = expandedState,
            transformOrigin = transformOrigin.value,
            closedScale = menuOpenedFromScale,
            maxHeight = if (menuMaxHeightPx > 0) with(density) { menuMaxHeightPx.toDp() } else Dp.Infinity,
            actions = actions,
        )
    }
}

/**
 * Scales and fades the menu surface around the computed pivot, opening from closedScale to full
 * size and closing back.
 */
@Composable
private fun VelvitixMenuSurface(
    expandedState: MutableTransitionState<Boolean>,
    transformOrigin: TransformOrigin,
    closedScale: Float,
    maxHeight: Dp,
    actions: List<VelvitixMenuAction>,
) {
    val transition = rememberTransition(expandedState, label = "VelvitixMenu")
    val scale by transition.animateFloat(
        transitionSpec = {
            if (targetState) {
                // Opening takes 150 ms of scale against 90 ms of alpha, so the menu is fully
                // opaque before it reaches full size. Closing takes 170 ms of scale against 120 ms
                // of alpha.
                tween(durationMillis = MENU_OPEN_MILLIS, easing = LinearOutSlowInEasing)
            } else {
                tween(durationMillis = MENU_CLOSE_MILLIS, easing = MenuCloseEasing)
            }
        },
        label = "VelvitixMenuScale",
    ) { expanded ->
        if (expanded) 1f else closedScale
    }
    val alpha by transition.animateFloat(
        transitionSpec = {
            if (targetState) {
                tween(durationMillis = MENU_ALPHA_IN_MILLIS, easing = LinearEasing)
            } else {
                tween(durationMillis = MENU_ALPHA_OUT_MILLIS, easing = LinearEasing)
            }
        },
        label = "VelvitixMenuAlpha",
    ) { expanded ->
        if (expanded) 1f else 0f
    }

    // Previews show the menu fully open instead of animating it
    val isInPreview = LocalInspectionMode.current
    val finalScale = if (isInPreview) 1f else scale
    val finalAlpha = if (isInPreview) 1f else alpha

    // Both flags are computed over the whole list, so every row reserves the same leading slot and
    // all labels line up even when only one action has an icon or is selected.
    val hasIcons = actions.any { it.iconRes != null }
    val hasSelection = actions.any { it.selected }
    Surface(
        modifier = Modifier.graphicsLayer {
            scaleX = finalScale
            scaleY = finalScale
            this.alpha = finalAlpha
            this.transformOrigin = transformOrigin
        },
        shape = RoundedCornerShape(MENU_CORNER_RADIUS),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        tonalElevation = 0.dp,
        shadowElevation = MENU_SHADOW_ELEVATION,
    ) {
        // The column is as wide as its widest row but never narrower than 250 dp. The height cap
        // includes the vertical padding, and because the scroll comes after the padding, the
        // padding stays fixed while the rows scroll.
        Column(
            modifier = Modifier
                .widthIn(min = MENU_WIDTH)
                .heightIn(max = maxHeight)
                .padding(vertical = MENU_VERTICAL_PADDING)
                .width(IntrinsicSize.Max)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            actions.forEach { action ->
                VelvitixMenuItem(
                    action = action,
                    showsIcons = hasIcons,
                    showsSelection = hasSelection,
                )
            }
        }
    }
}

@Composable
private fun VelvitixMenuItem(
    action: VelvitixMenuAction,
    showsIcons: Boolean,
    showsSelection: Boolean,
) {
    val actionColor = if (action.destructive) {
        MaterialTheme.velvitixActionColors.destructive
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    // Icons take precedence over selection marks. An icon slot is 66 dp with the glyph 26 dp in,
    // leaving 16 dp after the 24 dp glyph. A selection slot is 44 dp with the glyph 20 dp in,
    // ending exactly at the slot edge.
    val leadingSlotWidth = when {
        showsIcons -> MENU_ICON_LABEL_INSET
        showsSelection -> MENU_SELECTION_LABEL_INSET
        else -> null
    }
    val glyphIndent = when {
        showsIcons -> MENU_ICON_INSET
        showsSelection -> MENU_SELECTION_INSET
        else -> null
    }
    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both values are non-null under the same conditions; the check on both lets the
                // compiler treat them as non-null.
                if (leadingSlotWidth != null && glyphIndent != null) {
                    Box(
                        modifier = Modifier
                            .width(leadingSlotWidth)
                            .padding(start = glyphIndent),
                    ) {
                        // An explicit icon wins over the check mark. A row with neither still gets
                        // an empty slot, which keeps its label aligned.
                        val iconRes = action.iconRes
                            ?: if (action.selected) R.drawable.ic_check else null
                        iconRes?.let { icon ->
                            Icon(
                                painter = painterResource(icon),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(MENU_GLYPH_SIZE)
                                    .then(action.iconTestTag?.let { Modifier.testTag(it) } ?: Modifier),
                            )
                        }
                    }
                }
                Text(
                    text = action.title,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = MENU_LABEL_MAX_LINES,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
        onClick = action.onClick,
        modifier = action.testTag?.let { Modifier.testTag(it) } ?: Modifier,
        enabled = action.enabled,
        colors = MenuDefaults.itemColors(
            textColor = actionColor,
            disabledTextColor = actionColor.copy(alpha = DISABLED_MENU_ITEM_ALPHA),
        ),
        contentPadding = PaddingValues(
            start = if (leadingSlotWidth == null) MENU_HORIZONTAL_PADDING else 0.dp,
            end = MENU_HORIZONTAL_PADDING,
        ),
    )
}

/**
 * Returns the largest height in pixels the menu may take, or 0 when the window height is unknown.
 * Space below is measured from the anchor's top and space above from its bottom, because the menu
 * may cover the anchor. Example: window 2000, insets top 100 and bottom 50, anchor top 1500 and
 * height 100. That gives 450 below and 1500 above, so the result is 1500, under the 1850 cap.
 */
fun menuMaxHeight(
    anchorTop: Int,
    anchorHeight: Int,
    windowHeight: Int,
    insets: MenuSafeInsets,
): Int {
    if (windowHeight <= 0) return 0
    val spaceBelowAnchor = windowHeight - insets.bottom - anchorTop
    val spaceAboveAnchor = anchorTop + anchorHeight - insets.top
    return maxOf(spaceBelowAnchor, spaceAboveAnchor)
        .coerceAtMost(windowHeight - insets.top - insets.bottom)
}

/**
 * Rectangles that only share an edge do not count as overlapping.
 */
fun menuCoversAnchor(anchorBounds: IntRect, menuBounds: IntRect): Boolean =
    anchorBounds.overlaps(menuBounds)

/**
 * Returns the pivot as a fraction of the menu's size. A menu entirely past one side of the anchor
 * pivots on its near edge. Otherwise the pivot sits at the midpoint of the overlap, using integer
 * halving. Example: anchor 900–1000 and menu 750–1000 (width 250) overlap over 900–1000. The
 * midpoint is 950, giving (950−750)/250 = 0.8. A zero size yields 0 rather than dividing by zero.
 */
fun menuTransformOrigin(
    anchorBounds: IntRect,
    menuBounds: IntRect,
): TransformOrigin {
    val horizontalOrigin = when {
        menuBounds.width == 0 || menuBounds.left >= anchorBounds.right -> 0f
        menuBounds.right <= anchorBounds.left -> 1f
        else -> (
            (
                max(anchorBounds.left, menuBounds.left) +
                    min(anchorBounds.right, menuBounds.right)
                ) / 2 - menuBounds.left
            ).toFloat() / menuBounds.width.toFloat()
    }
    val verticalOrigin = when {
        menuBounds.height == 0 || menuBounds.top >= anchorBounds.bottom -> 0f
        menuBounds.bottom <= anchorBounds.top -> 1f
        else -> (
            (
                max(anchorBounds.top, menuBounds.top) +
                    min(anchorBounds.bottom, menuBounds.bottom)
                ) / 2 - menuBounds.top
            ).toFloat() / menuBounds.height.toFloat()
    }
    return TransformOrigin(
        pivotFractionX = horizontalOrigin,
        pivotFractionY = verticalOrigin,
    )
}

/**
 * Picks a scale whose squared value matches the anchor-to-menu area ratio, so the closed menu
 * covers roughly the anchor's area. Example: 300×150 against 600×300 gives a ratio of 0.25 and a
 * scale of 0.5. Areas use Long to avoid Int overflow. An empty anchor or menu falls back to 0.3,
 * and results are clamped to 0.2–0.85.
 */
fun closedScaleFor(anchorSize: IntSize, menuSize: IntSize): Float {
    val menuArea = menuSize.width.toLong() * menuSize.height.toLong()
    val sourceArea = anchorSize.width.toLong() * anchorSize.height.toLong()
    if (menuArea <= 0 || sourceArea <= 0) return DEFAULT_CLOSED_SCALE
    val targetAreaRatio = sourceArea.toDouble() / menuArea.toDouble()
    return sqrt(targetAreaRatio)
        .toFloat()
        .coerceIn(MIN_CLOSED_SCALE, MAX_CLOSED_SCALE)
}

/**
 * Example at density 2 with 3 actions: the width is 500 px and the height is (3×48 + 16) dp = 160
 * dp = 320 px. Wider or taller rows make the real menu differ.
 */
fun estimatedMenuSize(actionCount: Int, density: Density): IntSize {
    val width = with(density) { MENU_WIDTH.roundToPx() }
    val height = with(density) { (MENU_ITEM_HEIGHT * actionCount + MENU_VERTICAL_PADDING * 2f).roundToPx() }
    return IntSize(width = width, height = height)
}

private val MENU_WIDTH = 250.dp
private val MENU_CORNER_RADIUS = 32.dp
private val MENU_SHADOW_ELEVATION = 8.dp
private val MENU_HORIZONTAL_PADDING = 20.dp
private val MENU_VERTICAL_PADDING = 8.dp
private val MENU_ITEM_HEIGHT = 48.dp
private val MENU_GLYPH_SIZE = 24.dp
private val MENU_ICON_INSET = 26.dp
private val MENU_ICON_LABEL_INSET = 66.dp
private val MENU_SELECTION_INSET = 20.dp
private val MENU_SELECTION_LABEL_INSET = 44.dp
private const val MENU_OPEN_MILLIS = 150
private const val MENU_CLOSE_MILLIS = 170
private const val MENU_ALPHA_IN_MILLIS = 90
private const val MENU_ALPHA_OUT_MILLIS = 120
private const val MENU_LABEL_MAX_LINES = 2
const val MIN_CLOSED_SCALE = 0.2f
const val MAX_CLOSED_SCALE = 0.85f
const val DEFAULT_CLOSED_SCALE = 0.3f
private const val DISABLED_MENU_ITEM_ALPHA = 0.38f
private const val ANCHOR_FADE_OUT_MILLIS = 20
private const val ANCHOR_FADE_IN_MILLIS = 245
/**
 * Starts slowly and ends fast, so the menu lingers near full size before shrinking away.
 */
private val MenuCloseEasing = CubicBezierEasing(0.2f, 0f, 1f, 1f)
private val AnchorFadeInEasing = CubicBezierEasing(0.9f, 0f, 1f, 1f)
