/*
 * Renders a paged walkthrough with one page per UserGuideStep entry, shown in entry order, between
 * a top bar and a footer. The pager state is the only record of which step is current. The footer
 * reads the current step from it and moves between pages with animated scrolls launched in a
 * remembered coroutine scope. On the step whose next is null, the primary button calls onExit
 * instead of paging. The layout adapts in three places: available height moves the hero into the
 * scrolling area, font scale does the same, and height, font scale and width together decide
 * whether the footer controls sit in one row or a stacked column.
 */
package app.velvitix.feature.userguide.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.velvitixStatusColors
import kotlinx.coroutines.launch

/**
 * At or above this font scale, the hero joins the scrolling content, and the footer stacks unless
 * the compact-height layout is in use.
 */
private const val ACCESSIBILITY_FONT_SCALE = 1.5f
/**
 * Caps the whole column, including the top bar. On a wider window the column sits centred, because
 * the outer box uses TopCenter alignment.
 */
private val USER_GUIDE_SHELL_MAX_WIDTH = 840.dp
/**
 * Caps both the page body and the footer controls, which sit centred inside the wider shell.
 */
private val USER_GUIDE_CONTENT_MAX_WIDTH = 560.dp
private val TOP_BAR_HEIGHT = 56.dp
/**
 * Used as the minimum height of both footer buttons and as the width of the spacer that balances
 * the top bar's leading icon button.
 */
private val MIN_TOUCH_TARGET = 48.dp
private val HERO_ICON_CONTAINER_SIZE = 40.dp
private val HERO_ICON_SIZE = 22.dp
private val INSTRUCTION_NUMBER_SIZE = 22.dp
/**
 * Matches INSTRUCTION_NUMBER_SIZE, so the outcome icon occupies the same slot width as the
 * numbered badges in the instruction cards above it.
 */
private val OUTCOME_ICON_SLOT = 22.dp
private val OUTCOME_ICON_SIZE = 17.5.dp

// Below this height the hero scrolls together with the page content and the footer stays on
// one row.
private val COMPACT_HEIGHT_THRESHOLD = 480.dp

/**
 * Hosts the guide. Both the top bar's back button and the primary button on the final step call
 * onExit. initialStep chooses the first visible page by its ordinal.
 */
@Composable
fun UserGuideScreen(
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
    initialStep: UserGuideStep = UserGuideStep.CLIENTS,
) {
    // Page index and step ordinal are the same number, because entries are listed in ordinal
    // order. steps[page] and animateScrollToPage(step.ordinal) rely on this.
    val steps = UserGuideStep.entries
    val pagerState = rememberPagerState(
        initialPage = initialStep.ordinal,
        pageCount = { steps.size },
    )
    val coroutineScope = rememberCoroutineScope()
    // Reading currentPage, which is snapshot state, recomposes this screen whenever the pager's
    // current page changes, so the footer always reflects the page the pager reports.
    val currentStep = steps[pagerState.currentPage]
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .testTag("user-guide-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // This checks the full screen height before insets, the top bar and the footer are taken
        // off. UserGuidePage makes its own check against the smaller pager height.
        val usesCompactHeightLayout = maxHeight < COMPACT_HEIGHT_THRESHOLD
        Column(
            modifier = Modifier
                .widthIn(max = USER_GUIDE_SHELL_MAX_WIDTH)
                .fillMaxWidth()
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            UserGuideTopBar(onExit = onExit)
            // The weight gives the pager whatever height the top bar and footer leave. Keying
            // pages by step name ties each page's remembered state, such as its scroll position,
            // to the step rather than to its position.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .testTag("user-guide-pager"),
                key = { index -> steps[index].name },
            ) { page -> UserGuidePage(step = steps[page]) }
            // isPaging is true during both swipes and animated scrolls. While it is true, both
            // buttons are disabled, so a tap only acts once currentStep has settled on a page.
            UserGuideFooter(
                step = currentStep,
                isPaging = pagerState.isScrollInProgress,
                usesCompactHeightLayout = usesCompactHeightLayout,
                onPrevious = {
                    currentStep.previous?.let { previousStep ->
                        coroutineScope.launch { pagerState.animateScrollToPage(previousStep.ordinal) }
                    }
                },
                onPrimary = {
                    val nextStep = currentStep.next
                    if (nextStep == null) {
                        // The last step has no next, so the primary action leaves the guide
                        // instead of paging.
                        onExit()
                    } else {
                        // animateScrollToPage suspends, so it runs in the composition-scoped
                        // coroutine and is cancelled if this screen leaves composition.
                        coroutineScope.launch { pagerState.animateScrollToPage(nextStep.ordinal) }
                    }
                },
            )
        }
    }
}

@Composable
private fun UserGuideTopBar(onExit: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_back,
            contentDescription = stringResource(R.string.navigation_back_action),
            onClick = onExit,
        )
        Text(
            text = stringResource(R.string.user_guide_title),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = VelvitixSpacing.small)
                .testTag("user-guide-title")
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
        // Reserves on the right the same width as a minimum touch target, so the weighted title is
        // centred across the bar rather than in the space to the right of the back button.
        Spacer(modifier = Modifier.size(MIN_TOUCH_TARGET))
    }
}

/**
 * Lays out one step: the hero, a numbered card for each instruction, and an outcome card. Only the
 * part below the hero is guaranteed to scroll.
 */
@Composable
private fun UserGuidePage(step: UserGuideStep) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The hero stays pinned above the scrolling content only with enough height and a
        // moderate font scale; otherwise it scrolls with the rest of the page.
        val heroStaysAboveScroller = maxHeight >= COMPACT_HEIGHT_THRESHOLD &&
            LocalDensity.current.fontScale < ACCESSIBILITY_FONT_SCALE
        Column(
            modifier = Modifier
                .widthIn(max = USER_GUIDE_CONTENT_MAX_WIDTH)
                .fillMaxWidth()
                .testTag("user-guide-${step.ordinal}-screen")
                .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.xSmall),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.large),
            horizontalAlignment = Alignment.Start,
        ) {
            // The condition here and the negated one below are complementary, so the hero is drawn
            // exactly once, either pinned above the scroller or as its first child.
            if (heroStaysAboveScroller) {
                UserGuideHero(step = step)
            }
            // The weight limits the scroller to the height left after the pinned hero, if any.
            // Without that bound, verticalScroll would get unbounded height and could not scroll
            // within the page.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                horizontalAlignment = Alignment.Start,
            ) {
                if (!heroStaysAboveScroller) {
                    UserGuideHero(step = step)
                }
                // Card numbers are 1-based, so the first instruction shows 1 and gets a test tag
                // ending in instruction-1.
                step.instructions.forEachIndexed { index, instruction ->
                    UserGuideInstructionCard(
                        step = step,
                        instruction = instruction,
                        number = index + 1,
                    )
                }
                UserGuideOutcomeCard(step = step)
            }
        }
    }
}

@Composable
private fun UserGuideHero(step: UserGuideStep) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon tile is decorative, so its semantics are cleared. The step title beside it
            // carries the heading for screen readers.
            Surface(
                modifier = Modifier
                    .size(HERO_ICON_CONTAINER_SIZE)
                    .clearAndSetSemantics {},
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        painter = painterResource(step.iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(HERO_ICON_SIZE),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Text(
                text = stringResource(step.titleRes),
                modifier = Modifier
                    .testTag("user-guide-${step.ordinal}-title")
                    .semantics { heading() },
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            text = stringResource(step.summaryRes),
            modifier = Modifier.testTag("user-guide-${step.ordinal}-summary"),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // This section heading belongs to the hero, so it moves with the hero between the pinned
        // and scrolling positions.
        Text(
            text = stringResource(R.string.user_guide_actions_title),
            modifier = Modifier
                .padding(top = VelvitixSpacing.small)
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

@Composable
private fun UserGuideInstructionCard(
    step: UserGuideStep,
    instruction: UserGuideInstruction,
    number: Int,
) {
    // Each instruction becomes one card whose test tag combines the step ordinal and the 1-based
    // number.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("user-guide-${step.ordinal}-instruction-$number")
            // Preserve "number / title / supporting text" as one screen-reader phrase.
            .semantics(mergeDescendants = true) {},
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The badge's semantics are cleared, so within the merged card it adds no
                // accessibility text of its own.
                Surface(
                    modifier = Modifier
                        .size(INSTRUCTION_NUMBER_SIZE)
                        .clearAndSetSemantics {},
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = number.toString(),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                Text(
                    text = stringResource(instruction.titleRes),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Text(
                text = stringResource(instruction.detailRes),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun UserGuideOutcomeCard(step: UserGuideStep) {
    // All three success tones are used together: container as the card background, accent for the
    // icon and onContainer for both texts.
    val tone = MaterialTheme.velvitixStatusColors.success
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("user-guide-${step.ordinal}-outcome")
            // Keep the status label and result as one spoken message.
            .semantics(mergeDescendants = true) {},
        shape = MaterialTheme.shapes.large,
        color = tone.container,
    ) {
        Column(
            modifier = Modifier.padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(OUTCOME_ICON_SLOT),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is decorative, with no description, so the merged card is announced
                    // through its texts.
                    Icon(
                        painter = painterResource(USER_GUIDE_OUTCOME_ICON),
                        contentDescription = null,
                        modifier = Modifier.size(OUTCOME_ICON_SIZE),
                        tint = tone.accent,
                    )
                }
                Text(
                    text = stringResource(R.string.user_guide_outcome_title),
                    style = MaterialTheme.typography.titleLarge,
                    color = tone.onContainer,
                )
            }
            Text(
                text = stringResource(step.outcomeRes),
                style = MaterialTheme.typography.bodyLarge,
                color = tone.onContainer,
            )
        }
    }
}

/**
 * Draws progress dots with previous and primary buttons, either in a single row or stacked, and
 * disables both buttons while the pager moves.
 */
@Composable
private fun UserGuideFooter(
    step: UserGuideStep,
    isPaging: Boolean,
    usesCompactHeightLayout: Boolean,
    onPrevious: () -> Unit,
    onPrimary: () -> Unit,
) {
    // Font scale is read from the density here, outside the constraints box, and feeds the
    // stacking decision below.
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.Center,
    ) {
        // Stack the footer controls when a large font scale or a narrow width would not fit them
        // in one row; the compact-height layout always keeps the row.
        val shouldStackFooter = !usesCompactHeightLayout && (
            fontScale >= ACCESSIBILITY_FONT_SCALE ||
                maxWidth < 360.dp
            )
        Column(
            modifier = Modifier
                .widthIn(max = USER_GUIDE_CONTENT_MAX_WIDTH)
                .fillMaxWidth()
                .padding(VelvitixSpacing.large),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        ) {
            // In the stacked form, the order is dots, then the primary button, then the previous
            // button, each button filling the full width.
            if (shouldStackFooter) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                ) {
                    UserGuideProgressDots(
                        step = step,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    )
                    UserGuidePrimaryButton(
                        step = step,
                        enabled = !isPaging,
                        onClick = onPrimary,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // On a step with no previous step, this button stays disabled in both layouts,
                    // not only while paging.
                    UserGuidePreviousButton(
                        enabled = step.previous != null && !isPaging,
                        onClick = onPrevious,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            } else {
                // SpaceBetween pushes the buttons to the edges and centres the dots. The fixed
                // spacers keep at least VelvitixSpacing.large between the dots and each button
                // when space is tight.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UserGuidePreviousButton(
                        enabled = step.previous != null && !isPaging,
                        onClick = onPrevious,
                    )
                    Spacer(modifier = Modifier.width(VelvitixSpacing.large))
                    UserGuideProgressDots(step = step)
                    Spacer(modifier = Modifier.width(VelvitixSpacing.large))
                    UserGuidePrimaryButton(
                        step = step,
                        enabled = !isPaging,
                        onClick = onPrimary,
                    )
                }
            }
        }
    }
}

/**
 * Shows one dot per step with the current one highlighted, and exposes the whole group to screen
 * readers as a single progress phrase.
 */
@Composable
private fun UserGuideProgressDots(
    step: UserGuideStep,
    modifier: Modifier = Modifier,
) {
    // The live region and the spoken progress sit on the group, not on each dot.
    val progressDescription = stringResource(
        R.string.user_guide_progress,
        step.ordinal + 1,
        UserGuideStep.entries.size,
    )
    Row(
        modifier = modifier
            .testTag("user-guide-progress")
            .semantics(mergeDescendants = true) {
                // A polite live region announces the new description after ongoing speech when it
                // changes with the page, without interrupting it.
                liveRegion = LiveRegionMode.Polite
                contentDescription = progressDescription
            },
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The current step's dot is 24dp wide and the others are 8dp. Dots up to and including the
        // current step use primary, and later ones use surfaceVariant. At ordinal 1 of four steps,
        // dots 0 and 1 are primary, with dot 1 widened, and dots 2 and 3 are surfaceVariant.
        UserGuideStep.entries.forEach { progressStep ->
            Surface(
                modifier = Modifier
                    .width(if (progressStep == step) 24.dp else 8.dp)
                    .height(8.dp)
                    // The group above carries the spoken progress.
                    .clearAndSetSemantics {},
                shape = CircleShape,
                color = if (progressStep.ordinal <= step.ordinal) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
                content = {},
            )
        }
    }
}

/**
 * An outlined button for going back one step, with a minimum height of one touch target. The
 * caller decides whether it is enabled.
 */
@Composable
private fun UserGuidePreviousButton(
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = MIN_TOUCH_TARGET)
            .testTag("user-guide-back-button"),
        enabled = enabled,
        content = {
            Text(
                text = stringResource(R.string.user_guide_previous_action),
            )
        },
    )
}

/**
 * The forward button, whose label follows the same rule as onPrimary in UserGuideScreen.
 */
@Composable
private fun UserGuidePrimaryButton(
    step: UserGuideStep,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Button(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = MIN_TOUCH_TARGET)
            .testTag("user-guide-primary-button"),
        enabled = enabled,
    ) {
        // The label reads as the done action on the step with no next, where the click exits, and
        // as the next action everywhere else, where the click pages forward.
        Text(
            text = stringResource(
                if (step.next == null) R.string.user_guide_done_action else R.string.user_guide_next_action,
            ),
        )
    }
}
