/*
 * Renders the settings About screen: a fixed top bar over a width-capped scrolling column with a
 * hero card, contact links, version rows and a licenses row. AboutAppDestination wraps
 * AboutAppScreen and supplies the link callback. That callback asks the external link launcher to
 * open the chosen link and, when the launcher reports it unavailable, shows a snackbar through
 * state remembered in the destination. AboutAppScreen keeps no state of its own apart from scroll
 * position and only turns taps into the onBack, onOpenExternalLink and onOpenLicenses callbacks.
 * The private row composables share the height, icon and inset constants at the end of the file,
 * and link rows switch to a stacked layout when large text meets a narrow width.
 */
package app.velvitix.feature.settings.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.velvitixActionColors
import app.velvitix.feature.settings.platform.AboutExternalLink
import app.velvitix.feature.settings.platform.AboutExternalLinkLaunchResult
import app.velvitix.feature.settings.platform.AboutExternalLinkLauncher

import kotlinx.coroutines.launch

/**
 * Font scale at or above which link rows may stack. With 1.5 or 2.0 they stack if the row is also
 * narrower than STACKED_LINK_BREAKPOINT; with 1.3 they stay side by side at any width.
 */
private const val LARGE_FONT_SCALE = 1.5f

/**
 * Hosts AboutAppScreen with a snackbar overlay and maps each launch result to either nothing or an
 * "unavailable" message.
 */
@Composable
fun AboutAppDestination(
    appInfo: AboutAppInfo,
    externalLinkLauncher: AboutExternalLinkLauncher,
    onBack: () -> Unit,
    onOpenLicenses: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so queued or visible snackbars survive recomposition; the link callback and the
    // SnackbarHost below share this one instance.
    val snackbarHostState = remember { SnackbarHostState() }
    // The scope is tied to this composition, so a pending snackbar coroutine is cancelled when the
    // destination leaves the screen.
    val coroutineScope = rememberCoroutineScope()
    // Resolved here during composition because stringResource is composable and cannot be called
    // from inside the click lambda.
    val unavailableText = stringResource(R.string.about_link_unavailable)

    // A Box lets the snackbar host draw over the screen content instead of taking layout space
    // from it.
    Box(modifier = modifier.fillMaxSize()) {
        AboutAppScreen(
            appInfo = appInfo,
            onBack = onBack,
            onOpenExternalLink = { link ->
                when (externalLinkLauncher.launch(link)) {
                    // On success nothing is shown, because another app takes over the link.
                    AboutExternalLinkLaunchResult.LAUNCHED -> Unit
                    AboutExternalLinkLaunchResult.UNAVAILABLE -> {
                        // showSnackbar suspends until the message is dismissed, so each failed tap
                        // gets its own coroutine; repeated failures queue one after another on the
                        // shared host state.
                        coroutineScope.launch {
                            snackbarHostState.showSnackbar(unavailableText)
                        }
                    }
                }
            },
            onOpenLicenses = onOpenLicenses,
        )
        // Placed after the screen so it draws on top; the safe-drawing inset padding keeps it
        // clear of system bars and cutouts.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(VelvitixSpacing.large),
        )
    }
}

/**
 * Stateless About layout; every action leaves through a callback. onOpenLicenses defaults to an
 * empty lambda, so callers that omit it get a licenses row that does nothing when tapped.
 */
@Composable
fun AboutAppScreen(
    appInfo: AboutAppInfo,
    onBack: () -> Unit,
    onOpenExternalLink: (AboutExternalLink) -> Unit,
    modifier: Modifier = Modifier,
    onOpenLicenses: () -> Unit = {},
) {
    // Fills the window with the background color and pins the content column to the top center, so
    // on wide windows the capped column sits in the middle.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("about-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn(max) before fillMaxWidth means the column fills the width up to 840dp; in a
        // 1000dp window it is 840dp wide and centered, while in a 400dp window it is the full
        // 400dp.
        Column(
            modifier = Modifier
                .widthIn(max = ABOUT_MAX_WIDTH)
                .fillMaxWidth()
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            // Kept outside the scrolling column, so the back button stays visible while the
            // content scrolls.
            AboutTopBar(onBack = onBack)
            // weight(1f) gives the scroll area the height left under the top bar, which bounds it
            // so verticalScroll can work. The padding comes after verticalScroll, so it scrolls
            // with the content rather than staying fixed.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .testTag("about-content")
                    .padding(
                        horizontal = VelvitixSpacing.large,
                        vertical = VelvitixSpacing.large,
                    ),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            ) {
                AboutHero()
                // Each section title is a separate item in the spacedBy arrangement, so it gets
                // the small gap plus its own top padding.
                AboutSectionTitle(
                    title = stringResource(R.string.about_contact_section),
                    hasTopSpacing = true,
                )
                // The three contact links share one card and are separated by inset dividers
                // rather than gaps.
                Surface(
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Column {
                        // Each link row only reports its AboutExternalLink constant; resolving and
                        // launching the target happens in the callback's owner.
                        AboutLinkRow(
                            title = stringResource(R.string.about_support_label),
                            value = stringResource(R.string.about_support_value),
                            iconRes = R.drawable.ic_email,
                            testTag = "about-support-link",
                            onClick = { onOpenExternalLink(AboutExternalLink.SUPPORT) },
                        )
                        AboutRowDivider()
                        AboutLinkRow(
                            title = stringResource(R.string.about_website_label),
                            value = stringResource(R.string.about_website_value),
                            iconRes = R.drawable.ic_globe,
                            testTag = "about-website-link",
                            onClick = { onOpenExternalLink(AboutExternalLink.WEBSITE) },
                        )
                        AboutRowDivider()
                        AboutLinkRow(
                            title = stringResource(R.string.about_privacy_label),
                            value = stringResource(R.string.about_privacy_value),
                            iconRes = R.drawable.ic_lock,
                            testTag = "about-privacy-link",
                            onClick = { onOpenExternalLink(AboutExternalLink.PRIVACY) },
                        )
                    }
                }
                AboutSectionTitle(
                    title = stringResource(R.string.about_version_section),
                    hasTopSpacing = true,
                )
                Surface(
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Column {
                        // Version and build strings from appInfo are shown verbatim, with no
                        // formatting applied here.
                        AboutLabeledRow(
                            label = stringResource(R.string.about_version_label),
                            value = appInfo.versionName,
                            testTag = "about-version-row",
                        )
                        AboutRowDivider()
                        AboutLabeledRow(
                            label = stringResource(R.string.about_build_label),
                            value = appInfo.buildNumber,
                            testTag = "about-build-row",
                        )
                    }
                }
                AboutSectionTitle(
                    title = stringResource(R.string.about_licenses_section),
                    hasTopSpacing = true,
                )
                // The licenses card holds a single row, so it needs no divider.
                Surface(
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    AboutNavigationRow(
                        title = stringResource(R.string.about_licenses_label),
                        hint = stringResource(R.string.about_licenses_hint),
                        testTag = "about-licenses-row",
                        onClick = onOpenLicenses,
                    )
                }
            }
        }
    }
}

/**
 * Back button, a centered title, and an empty slot of matching size at the opposite end.
 */
@Composable
private fun AboutTopBar(onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_back,
            contentDescription = stringResource(R.string.navigation_back_action),
            onClick = onBack,
        )
        // weight(1f) gives the title all the space between the button and the end spacer. maxLines
        // = 2 lets a long title at large font scales wrap once before it is cut.
        Text(
            text = stringResource(R.string.about_title),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 2,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = VelvitixSpacing.small)
                .testTag("about-title")
                .semantics { heading() },
        )
        // Reserves a MIN_TOUCH_TARGET square opposite the back button, so the centered title is
        // balanced between two end slots.
        Spacer(
            Modifier.size(MIN_TOUCH_TARGET),
        )
    }
}

/**
 * Wraps the hero content in the same large-shaped surface card as the sections below.
 */
@Composable
private fun AboutHero() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
        AboutHeroContent()
    }
}

/** The app's mark, name and one-line summary at the top of About. */
@Composable
private fun AboutHeroContent() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(VelvitixSpacing.xLarge)
            .testTag("about-hero"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        // A 72dp primary-colored tile behind the launcher foreground. The icon has a null
        // description because the app name read next already identifies it.
        Box(
            modifier = Modifier
                .size(ABOUT_HERO_ICON_SIZE)
                .background(MaterialTheme.colorScheme.primary, MaterialTheme.shapes.large),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_launcher_foreground),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
        // Marked as a heading so screen readers can jump to it like the section titles.
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            text = stringResource(R.string.about_summary),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Section header text. The top padding is applied only when hasTopSpacing is true, and all three
 * calls in this file pass true.
 */
@Composable
private fun AboutSectionTitle(
    title: String,
    hasTopSpacing: Boolean = false,
) {
    Text(
        text = title,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier
            .padding(
                start = VelvitixSpacing.large,
                top = if (hasTopSpacing) VelvitixSpacing.large else 0.dp,
                end = VelvitixSpacing.large,
            )
            .semantics { heading() },
    )
}

/**
 * Static label and value pair with no click handling.
 */
@Composable
private fun AboutLabeledRow(
    label: String,
    value: String,
    testTag: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = ABOUT_ROW_MIN_HEIGHT)
            .padding(horizontal = VelvitixSpacing.large)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the remaining width, which pushes the value to the end edge.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(VelvitixSpacing.medium))
        // No maxLines, so a long value wraps instead of being cut.
        Text(
            text = value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Clickable link row whose layout depends on font scale and available width.
 */
@Composable
private fun AboutLinkRow(
    title: String,
    value: String,
    iconRes: Int,
    testTag: String,
    onClick: () -> Unit,
) {
    // BoxWithConstraints exposes maxWidth for the breakpoint check. The merged semantics make the
    // row a single button for accessibility, so the decorative icon and the two texts are not read
    // separately.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(testTag)
            .heightIn(min = ABOUT_ROW_MIN_HEIGHT)
            .semantics(mergeDescendants = true) {
                // Read as "title, value", which replaces the separate reading of the two texts.
                contentDescription = "$title, $value"
            },
    ) {
        // Large text on narrow widths puts the value below the title.
        val fontScale = LocalDensity.current.fontScale
        // Both conditions are needed. fontScale 1.5 at maxWidth 380dp stacks; fontScale 2.0 at
        // 700dp and fontScale 1.3 at 380dp stay side by side.
        val useStackedLayout = fontScale >= LARGE_FONT_SCALE && maxWidth < STACKED_LINK_BREAKPOINT
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = VelvitixSpacing.large,
                    vertical = if (useStackedLayout) {
                        // The stacked layout holds two lines of text, so it gets more vertical
                        // padding than the single-line layout.
                        VelvitixSpacing.medium
                    } else {
                        VelvitixSpacing.small
                    },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(ABOUT_ICON_SIZE),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(VelvitixSpacing.medium))
            // Stacked: the title and value sit in a weighted column, and the value may wrap
            // because it has no line limit.
            if (useStackedLayout) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
                ) {
                    Text(
                        text = title,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        text = value,
                        color = MaterialTheme.velvitixActionColors.unfilled,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // Side by side: the title takes the free width, and the value on the right is held
                // to one ellipsized line so it cannot push the title out.
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(VelvitixSpacing.medium))
                Text(
                    text = value,
                    color = MaterialTheme.velvitixActionColors.unfilled,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}

/**
 * Row that leads to another screen. The hint is never drawn; it exists only in the merged content
 * description.
 */
@Composable
private fun AboutNavigationRow(
    title: String,
    hint: String,
    testTag: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(testTag)
            .heightIn(min = ABOUT_ROW_MIN_HEIGHT)
            .padding(horizontal = VelvitixSpacing.large)
            .semantics(mergeDescendants = true) {
                // Screen readers hear "title. hint", for example the licenses label followed by
                // its hint text.
                contentDescription = "$title. $hint"
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(VelvitixSpacing.medium))
        // The chevron is decorative, so its description is null and only the merged row
        // description is read.
        Icon(
            painter = painterResource(R.drawable.ic_chevron_right),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Divider between rows inside a card, inset from the start so it does not run under the row's
 * leading edge.
 */
@Composable
private fun AboutRowDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = ABOUT_ROW_DIVIDER_INSET),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/**
 * Maximum content column width; wider windows show side margins.
 */
private val ABOUT_MAX_WIDTH = 840.dp
private val TOP_BAR_HEIGHT = 56.dp
/**
 * Size of the end spacer in the top bar that mirrors the back button slot.
 */
private val MIN_TOUCH_TARGET = 48.dp
/**
 * Minimum height shared by labeled, link and navigation rows; rows grow taller when their text
 * wraps.
 */
private val ABOUT_ROW_MIN_HEIGHT = 56.dp
/**
 * Internal rather than private, so other files in this module can match the link icon size.
 */
internal val ABOUT_ICON_SIZE = 24.dp
/**
 * Start inset for row dividers.
 */
private val ABOUT_ROW_DIVIDER_INSET = 52.dp
/**
 * Width below which link rows stack, and only when the font scale also reaches LARGE_FONT_SCALE.
 */
private val STACKED_LINK_BREAKPOINT = 600.dp
private val ABOUT_HERO_ICON_SIZE = 72.dp
