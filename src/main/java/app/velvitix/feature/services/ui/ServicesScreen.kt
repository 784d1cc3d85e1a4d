/*
 * Draws the services catalog screen with Compose, choosing its body from the ServicesUiState
 * passed in: a spinner, a retry panel, an empty-state message or a list of services.
 * ServicesScreen owns no state. It renders what the caller hands it and sends back, create, row
 * taps and retry up through its lambdas. The list turns each service's duration and minor-unit
 * price into one detail line through ServiceCatalogFormatter, built for the current locale. Its
 * rows share one card look, because serviceRowShape rounds only the group's ends and dividers sit
 * only between rows.
 */
package app.velvitix.feature.services.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton

import java.util.UUID

private val SERVICES_MAX_WIDTH = 840.dp
private val TOP_BAR_HEIGHT = 56.dp
private val SERVICE_ICON_SIZE = 30.dp
/**
 * Start inset of the line between rows, so the divider does not run to the card's leading edge.
 */
private val SERVICE_ROW_DIVIDER_INSET = 58.dp
private val SERVICE_ROW_VERTICAL_PADDING = 14.dp
/**
 * Internal rather than private, so other files in this module can read the size.
 */
internal val EMPTY_ICON_SIZE = 48.dp
private val SERVICE_GROUP_CORNER_RADIUS = 24.dp

/**
 * Stateless entry point: every change shown on screen comes from a new state value, and every user
 * action is passed out through one of the callbacks.
 */
@Composable
internal fun ServicesScreen(
    state: ServicesUiState,
    onBack: () -> Unit,
    onCreateService: () -> Unit,
    onServiceSelected: (UUID) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The background fills the whole window, while the content column below is capped and centred
    // at the top.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("services-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn before fillMaxWidth makes the column fill the window up to 840dp and no wider.
        // The insets padding sits inside that column, so only the content, not the background,
        // avoids system bars and cutouts.
        Column(
            modifier = Modifier
                .widthIn(max = SERVICES_MAX_WIDTH)
                .fillMaxWidth()
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            ServicesTopBar(onBack = onBack, onCreateService = onCreateService)
            // The when covers Loading, Failed and Ready with no else branch. A Ready state with no
            // services shows the empty message instead of an empty list.
            when (state) {
                ServicesUiState.Loading -> ServicesLoadingState()
                ServicesUiState.Failed -> ServicesFailureState(onRetry = onRetry)
                is ServicesUiState.Ready -> {
                    if (state.services.isEmpty()) {
                        ServicesEmptyState()
                    } else {
                        ServicesList(
                            services = state.services,
                            onServiceSelected = onServiceSelected,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ServicesTopBar(
    onBack: () -> Unit,
    onCreateService: () -> Unit,
) {
    // heightIn sets only a minimum, so the bar can grow past 56dp when the title wraps to two
    // lines.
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
        // weight(1f) gives the title all the width left between the two icon buttons, so a long
        // title wraps or clips instead of pushing the add button off screen.
        Text(
            text = stringResource(R.string.services_title),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 2,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = VelvitixSpacing.small)
                .testTag("services-title")
                .semantics { heading() },
        )
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_add,
            contentDescription = stringResource(R.string.services_create_action),
            onClick = onCreateService,
        )
    }
}

@Composable
private fun ServicesList(
    services: List<ServiceListItemUiModel>,
    onServiceSelected: (UUID) -> Unit,
) {
    // The formatter is remembered with the platform locale as its key, so it is rebuilt only when
    // the locale changes, not on every recomposition.
    val locale = LocalLocale.current.platformLocale
    val formatter = remember(locale) { ServiceCatalogFormatter(locale) }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("services-list"),
        contentPadding = PaddingValues(
            start = VelvitixSpacing.large,
            top = VelvitixSpacing.small,
            end = VelvitixSpacing.large,
            bottom = VelvitixSpacing.xLarge,
        ),
    ) {
        // Rows are keyed by service id, so a row keeps its identity when the list is reordered.
        // Duplicate ids make LazyColumn throw at runtime.
        itemsIndexed(
            items = services,
            key = { _, service -> service.id },
        ) { index, service ->
            Surface(
                shape = serviceRowShape(index = index, lastIndex = services.lastIndex),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column {
                    // The detail string is computed here, per item, and handed to the row, so the
                    // row itself never needs the formatter or the locale.
                    ServiceCatalogRow(
                        service = service,
                        detail = formatter.detail(
                            durationMinutes = service.defaultDurationMinutes,
                            defaultPriceMinor = service.defaultPriceMinor,
                        ),
                        onClick = { onServiceSelected(service.id) },
                    )
                    // The last row gets no divider, so no line sits against the card's rounded
                    // bottom edge.
                    if (index != services.lastIndex) {
                        HorizontalDivider(
                            modifier = Modifier.padding(start = SERVICE_ROW_DIVIDER_INSET),
                            color = MaterialTheme.colorScheme.outlineVariant,
                        )
                    }
                }
            }
        }
    }
}

// Rounds only the outer corners so the rows read as one grouped card.
private fun serviceRowShape(
    index: Int,
    lastIndex: Int,
): Shape = when {
    // Order matters: a single row (lastIndex 0) must match first and get all four corners, or it
    // would fall into the index == 0 branch and keep square bottom corners. With three rows
    // (lastIndex 2), index 0 gets rounded top corners, index 1 stays a rectangle and index 2 gets
    // rounded bottom corners.
    lastIndex == 0 -> RoundedCornerShape(SERVICE_GROUP_CORNER_RADIUS)
    index == 0 -> RoundedCornerShape(topStart = SERVICE_GROUP_CORNER_RADIUS, topEnd = SERVICE_GROUP_CORNER_RADIUS)
    index == lastIndex -> RoundedCornerShape(bottomStart = SERVICE_GROUP_CORNER_RADIUS, bottomEnd = SERVICE_GROUP_CORNER_RADIUS)
    else -> RectangleShape
}

/**
 * A whole service row acts as one button whose tap target covers the padding too, because
 * clickable comes before padding in the modifier chain.
 */
@Composable
private fun ServiceCatalogRow(
    service: ServiceListItemUiModel,
    detail: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("service-row-${service.id}")
            .padding(
                horizontal = VelvitixSpacing.large,
                vertical = SERVICE_ROW_VERTICAL_PADDING,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons have no content description and are skipped by screen readers; only the title
        // and detail texts are read.
        Icon(
            painter = painterResource(R.drawable.ic_service_tag),
            contentDescription = null,
            modifier = Modifier.size(SERVICE_ICON_SIZE),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(modifier = Modifier.width(VelvitixSpacing.medium))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
        ) {
            Text(
                text = service.title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(modifier = Modifier.width(VelvitixSpacing.medium))
        Icon(
            painter = painterResource(R.drawable.ic_chevron_right),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun ServicesLoadingState() {
    // The string is read here, outside the semantics lambda, because stringResource is composable
    // and cannot be called inside that block.
    val loadingDescription = stringResource(R.string.services_loading)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("services-loading"),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner has no visible label, so the loading text is attached only as its content
        // description.
        CircularProgressIndicator(
            modifier = Modifier.semantics { contentDescription = loadingDescription },
        )
    }
}

/**
 * A single centred item inside a LazyColumn lets the icon and texts scroll when they are taller
 * than the available space, for example with very large font settings.
 */
@Composable
private fun ServicesEmptyState() {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("services-empty"),
        contentPadding = PaddingValues(VelvitixSpacing.jumbo),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    painter = painterResource(R.drawable.ic_service_tag),
                    contentDescription = null,
                    modifier = Modifier.size(EMPTY_ICON_SIZE),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Marked as a heading so accessibility services can jump to the empty-state title.
                Text(
                    text = stringResource(R.string.services_empty_title),
                    modifier = Modifier
                        .padding(top = VelvitixSpacing.medium)
                        .semantics { heading() }
                        .testTag("services-empty-title"),
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = stringResource(R.string.services_empty_description),
                    modifier = Modifier.padding(top = VelvitixSpacing.small),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Uses the same centred, scrollable single-item layout as the empty state, with a retry button
 * under the message.
 */
@Composable
private fun ServicesFailureState(
    onRetry: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("services-error"),
        contentPadding = PaddingValues(VelvitixSpacing.jumbo),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = stringResource(R.string.services_load_failure_title),
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = stringResource(R.string.services_load_failure_message),
                    modifier = Modifier.padding(top = VelvitixSpacing.small),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
                // The button only calls onRetry; the screen stays as it is until the caller
                // supplies a new state such as Loading.
                Button(
                    onClick = onRetry,
                    modifier = Modifier.padding(top = VelvitixSpacing.large),
                ) {
                    Text(stringResource(R.string.retry_action))
                }
            }
        }
    }
}
