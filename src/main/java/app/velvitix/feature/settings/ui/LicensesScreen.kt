/*
 * Renders a licence page that reads a bundled raw text resource into a string and shows it under a
 * fixed top bar with a back action. The screen never navigates by itself: onBack is handed
 * straight to the back button. The content sits in a column capped in width and padded for system
 * insets, and only its body scrolls. The test tags mark the screen root and the licence text for
 * UI tests.
 */
package app.velvitix.feature.settings.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton

/** Shows the bundled Inter font licence text from the raw resources. */
@Composable
fun LicensesScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val res = LocalResources.current
    // Read the licence once per Resources instance.
    val interLicense = remember(res) {
        // The read runs synchronously during the first composition for each Resources instance.
        // use closes the reader even if readText throws, and trim drops leading and trailing
        // whitespace such as a final newline.
        res.openRawResource(R.raw.license_inter_ofl)
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
            .trim()
    }
    // The Box fills the whole window so the background covers it edge to edge. TopCenter centres
    // the narrower column horizontally; for example, a 1200dp-wide window leaves 180dp of
    // background on each side of the 840dp column.
    Box(
        modifier
            .fillMaxSize()
            .testTag("licenses-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn comes before fillMaxWidth, so the fill stops at the 840dp cap. Inset padding is
        // applied inside this column, which keeps the content clear of system bars and cutouts
        // while the Box background still runs beneath them.
        Column(
            Modifier
                .widthIn(max = LICENSES_MAX_WIDTH)
                .fillMaxWidth()
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            LicensesTopBar(onBack)
            // weight(1f) gives this column only the height left after the top bar, so
            // verticalScroll gets bounded constraints and the top bar stays put while the body
            // scrolls.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(VelvitixSpacing.large, VelvitixSpacing.large),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.licenses_inter_summary),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The Surface draws a full-width rounded card behind the licence text, set apart
                // from the screen background.
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Text(
                        interLicense,
                        modifier = Modifier
                            .padding(VelvitixSpacing.large)
                            .testTag("licenses-text"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun LicensesTopBar(onBack: () -> Unit) {
    // The row is at least 56dp tall, and its children are centred vertically inside it.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = LICENSES_TOP_BAR_HEIGHT),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VelvitixToolbarIconButton(
            R.drawable.ic_back,
            stringResource(R.string.navigation_back_action),
            onBack,
        )
        // weight(1f) lets the title take all the space between the button and the spacer. The
        // heading semantics let accessibility services navigate to it as a heading.
        Text(
            stringResource(R.string.licenses_title),
            Modifier
                .weight(1f)
                .semantics { heading() },
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
        // The end slot mirrors the button slot at the start, so the centred title is not pushed
        // toward the end by the button alone.
        Spacer(Modifier.size(LICENSES_TOUCH_TARGET))
    }
}

/**
 * These sizes are used only by this file: the content width cap, the minimum bar height and the
 * end spacer size.
 */
private val LICENSES_MAX_WIDTH = 840.dp
private val LICENSES_TOP_BAR_HEIGHT = 56.dp
private val LICENSES_TOUCH_TARGET = 48.dp
