/*
 * Renders the client list for either the active or the archived scope from a ClientsUiState. It
 * swaps the top bar for a search field while search is active, and chooses between a spinner, an
 * error, an empty book, no matches or the sectioned list. All state lives with the caller: taps,
 * query edits and retries leave through callbacks, and the screen redraws from the new state. The
 * list groups clients under section headers. Outside search it adds an alphabet index, whose taps
 * and drags scroll to header positions computed from the section sizes. Scrolling hides the
 * keyboard, and system back first closes an open search.
 */
package app.velvitix.feature.clients.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.feature.clients.domain.ClientListScope
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * The active and the archived client list. The archive has a back button and no create or archive
 * action; both lists search by name or phone digits through the presenter.
 */
@Composable
fun ClientsScreen(
    state: ClientsUiState,
    zoneId: ZoneId,
    locale: Locale,
    onOpenArchive: () -> Unit,
    onBack: () -> Unit,
    onCreateClient: () -> Unit,
    onClientSelected: (UUID) -> Unit,
    onStartSearch: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onClearSearch: () -> Unit,
    onCloseSearch: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scope alone decides archive mode. It adds a back button, hides the create and archive
    // actions, and changes the test tags, empty text and row detail.
    val isArchive = state.scope == ClientListScope.ARCHIVED
    // Back first closes an open search; only then does it leave the archive.
    BackHandler(enabled = state.isSearchActive, onBack = onCloseSearch)
    // The content column is capped and centred, and insets are applied inside the cap, so the bars
    // and the list stay clear of system areas.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag(if (isArchive) "archived-clients-screen" else "clients-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = CLIENTS_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            // Search replaces the top bar instead of sitting beneath it, so the field's back arrow
            // is the way out of search.
            if (state.isSearchActive) {
                ClientsSearchBar(
                    query = state.searchQuery,
                    onQueryChange = onSearchQueryChange,
                    onClear = onClearSearch,
                    onClose = onCloseSearch,
                )
            } else {
                // Search can start only once the list has loaded; while it is loading or after a
                // failure there is nothing to filter.
                ClientsTopBar(
                    isArchive = isArchive,
                    searchEnabled = state.content is ClientsContentUiState.Ready,
                    onBack = onBack,
                    onStartSearch = onStartSearch,
                    onOpenArchive = onOpenArchive,
                    onCreateClient = onCreateClient,
                )
            }
            // Ready is split on counts in order: an empty book first, then a filter with no
            // matches, then the list. The alphabet index is added only outside search and only
            // with more than one section, since a single header gives nothing to jump between.
            when (val content = state.content) {
                ClientsContentUiState.Loading -> ClientsLoading()
                ClientsContentUiState.Failed -> ClientsMessage(
                    title = stringResource(R.string.clients_error_title),
                    description = stringResource(R.string.clients_error_description),
                    tag = "clients-error",
                    actionLabel = stringResource(R.string.retry_action),
                    onAction = onRetry,
                )
                is ClientsContentUiState.Ready -> when {
                    // An empty book keeps its own message even while a query is typed.
                    content.totalClientCount == 0 && isArchive -> ClientsMessage(
                        title = stringResource(R.string.clients_archive_empty_title),
                        description = stringResource(R.string.clients_archive_empty_description),
                        tag = "clients-empty",
                    )
                    // Checked after the archive case, so only the empty active book offers a
                    // create button.
                    content.totalClientCount == 0 -> ClientsMessage(
                        title = stringResource(R.string.clients_empty_title),
                        description = stringResource(R.string.clients_empty_description),
                        tag = "clients-empty",
                        actionLabel = stringResource(R.string.clients_create_action),
                        onAction = onCreateClient,
                    )
                    // Clients exist but the current query matched none: for example, a total of 12
                    // with no sections left after filtering.
                    content.sections.isEmpty() -> ClientsMessage(
                        title = stringResource(R.string.clients_not_found_title),
                        description = stringResource(R.string.clients_not_found_description),
                        tag = "clients-not-found",
                    )
                    else -> ClientsList(
                        sections = content.sections,
                        isArchive = isArchive,
                        showsAlphabet = !state.isSearchActive && content.sections.size > 1,
                        zoneId = zoneId,
                        locale = locale,
                        onClientSelected = onClientSelected,
                    )
                }
            }
        }
    }
}

/**
 * The archive gets a leading back button and only the search action. The active list gets search,
 * archive and create.
 */
@Composable
private fun ClientsTopBar(
    isArchive: Boolean,
    searchEnabled: Boolean,
    onBack: () -> Unit,
    onStartSearch: () -> Unit,
    onOpenArchive: () -> Unit,
    onCreateClient: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
    ) {
        if (isArchive) {
            VelvitixToolbarIconButton(
                iconRes = R.drawable.ic_back,
                contentDescription = stringResource(R.string.navigation_back_action),
                onClick = onBack,
            )
        }
        // The title takes the free width and is cut to one line, so the icon buttons keep their
        // place on narrow screens or with large fonts.
        Text(
            text = stringResource(if (isArchive) R.string.clients_archive_title else R.string.clients_title),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = VelvitixSpacing.small)
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_search,
            contentDescription = stringResource(R.string.clients_search_action),
            onClick = onStartSearch,
            enabled = searchEnabled,
            modifier = Modifier.testTag("clients-search-action"),
        )
        if (!isArchive) {
            VelvitixToolbarIconButton(
                iconRes = R.drawable.ic_archive,
                contentDescription = stringResource(R.string.clients_archive_action),
                onClick = onOpenArchive,
                modifier = Modifier.testTag("clients-archive-action"),
            )
            VelvitixToolbarIconButton(
                iconRes = R.drawable.ic_add,
                contentDescription = stringResource(R.string.clients_create_action),
                onClick = onCreateClient,
                modifier = Modifier.testTag("clients-create-action"),
            )
        }
    }
}

@Composable
private fun ClientsSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onClear: () -> Unit,
    onClose: () -> Unit,
) {
    // Remembered so the same requester stays attached to the field across recompositions, and the
    // effect keyed on it runs once when search opens.
    val focusRequester = remember { FocusRequester() }
    // The field takes focus when search opens, so typing can start at once.
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VelvitixSpacing.xSmall, vertical = VelvitixSpacing.xSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_back,
            contentDescription = stringResource(R.string.clients_search_close_action),
            onClick = onClose,
            modifier = Modifier.testTag("clients-search-close"),
        )
        // The field is fully controlled: it shows the query from state and reports every edit, so
        // the text on screen changes only after the caller updates the state.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = VelvitixSpacing.small)
                .focusRequester(focusRequester)
                .testTag("clients-search-field"),
            singleLine = true,
            placeholder = { Text(stringResource(R.string.calendar_choose_client_search_hint)) },
            leadingIcon = { Icon(painter = painterResource(R.drawable.ic_search), contentDescription = null) },
            trailingIcon = if (query.isEmpty()) {
                // No clear button while the query is empty, since there is nothing to clear.
                null
            } else {
                {
                    IconButton(onClick = onClear) {
                        Icon(
                            painter = painterResource(R.drawable.ic_close),
                            contentDescription = stringResource(R.string.clients_search_clear_action),
                        )
                    }
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        )
    }
}

@Composable
private fun ClientsList(
    sections: List<ClientListSectionUiModel>,
    isArchive: Boolean,
    showsAlphabet: Boolean,
    zoneId: ZoneId,
    locale: Locale,
    onClientSelected: (UUID) -> Unit,
) {
    // One list state is shared by the lazy column, the keyboard-hiding collector and the alphabet
    // jumps.
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    // Scrolling the list puts the keyboard away, as a finished search gesture.
    LaunchedEffect(listState, keyboardController) {
        // snapshotFlow turns the scroll-in-progress flag into a flow, which is passed through
        // TrueOnlyFlow and collected by KeyboardHider with the keyboard controller. The effect
        // restarts if either key changes.
        TrueOnlyFlow(snapshotFlow { listState.isScrollInProgress }).collect(KeyboardHider(keyboardController))
    }
    // Each section takes one header item and one item per client, so a section's header sits at
    // the sum of the earlier sections' sizes.
    val headerIndices = remember(sections) {
        var index = 0
        // For section A with 2 clients and section B with 3, A maps to 0 and B to 3, and index
        // ends at 7. The call to also returns the value from before the increment, which is why
        // each header's own position is stored. Titles serve as both map keys and item keys, so
        // each must be unique.
        sections.associate { section -> section.title to index.also { index += section.clients.size + 1 } }
    }
    Row(modifier = Modifier.fillMaxSize()) {
        // The end padding shrinks when the alphabet index is shown, because the index column
        // already sits beside the list.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxSize()
                .testTag("clients-list"),
            contentPadding = PaddingValues(
                start = VelvitixSpacing.large,
                top = VelvitixSpacing.small,
                end = if (showsAlphabet) VelvitixSpacing.xSmall else VelvitixSpacing.large,
                bottom = VelvitixSpacing.xLarge,
            ),
        ) {
            // Items are emitted section by section, header first, which is exactly the order
            // headerIndices assumes. Changing this order breaks the jump positions.
            sections.forEach { section ->
                item(key = "section-${section.title}") {
                    Text(
                        text = section.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = VelvitixSpacing.large,
                                top = VelvitixSpacing.medium,
                                bottom = VelvitixSpacing.xSmall,
                            )
                            .semantics { heading() },
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                val items = section.clients
                // Client items are keyed through IndexedItemKey from each client's id and typed
                // per index. A client id may therefore appear only once across all sections,
                // because every section's items share one list.
                items(
                    count = items.size,
                    key = IndexedItemKey({ _, client -> client.id }, items),
                    contentType = IndexedItemContentType(items),
                ) { index ->
                    ClientSectionItemContent(
                        items = items,
                        isArchive = isArchive,
                        archivedDateZoneId = zoneId,
                        archivedDateLocale = locale,
                        section = section,
                        onClientSelected = onClientSelected,
                        index = index,
                    )
                }
            }
        }
        // A title missing from headerIndices is ignored. Otherwise the scroll is launched from the
        // remembered scope, because scrolling suspends and the select handler does not.
        if (showsAlphabet) {
            ClientsAlphabetIndex(
                titles = sections.map(ClientListSectionUiModel::title),
                onSelect = { title ->
                    headerIndices[title]?.let { index ->
                        coroutineScope.launch { animateScrollToItemAt(listState, index) }
                    }
                },
            )
        }
    }
}

@Composable
private fun ClientsAlphabetIndex(
    titles: List<String>,
    onSelect: (String) -> Unit,
) {
    val description = stringResource(R.string.clients_alphabet_index)
    // pointerInput is keyed on titles, so the gesture handler restarts with the new list whenever
    // the sections change.
    Column(
        modifier = Modifier
            .padding(end = VelvitixSpacing.xSmall)
            .width(ALPHABET_WIDTH)
            .semantics { contentDescription = description }
            .testTag("clients-alphabet-index")
            // Touching or dragging along the column jumps to the letter under the finger.
            .pointerInput(titles) { awaitEachGesture { awaitAlphabetSelection(titles, onSelect) } },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Letters are drawn in the same order as titles, the list the gesture handler receives.
        // Each letter also gets its own jump description and click action, so the index works
        // without dragging.
        titles.forEach { title ->
            val jumpDescription = stringResource(R.string.clients_alphabet_jump, title)
            Text(
                text = title,
                modifier = Modifier
                    .semantics {
                        contentDescription = jumpDescription
                        // Returning true reports the accessibility click as handled.
                        onClick { onSelect(title); true }
                    }
                    .padding(vertical = 1.dp),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * One client row: initials, name and phone; in the archive the phone gives way to the date the
 * client was archived.
 */
@Composable
internal fun ClientRow(
    client: ClientListItemUiModel,
    isArchive: Boolean,
    archivedDateZoneId: ZoneId,
    archivedDateLocale: Locale,
    showDivider: Boolean,
    onClick: () -> Unit,
) {
    // Copied into a local so the null check below can smart-cast it.
    val archivedAt = client.archivedAt
    // In the archive, a client with an archive time shows that date. Otherwise, including an
    // archived client without one, the phone is shown; a null phone leaves the detail line out.
    val detail = if (isArchive && archivedAt != null) {
        // Remembered per locale and zone, so the formatter is not rebuilt on every recomposition.
        // The zone is applied when the archive time is formatted.
        val formatter = remember(archivedDateLocale, archivedDateZoneId) {
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(archivedDateLocale)
                .withZone(archivedDateZoneId)
        }
        stringResource(R.string.clients_archive_since, formatter.format(archivedAt))
    } else {
        client.phone
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        // The whole row is one button. The initials and the chevron add nothing spoken beyond the
        // text, so screen readers read the name and the detail.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = onClick)
                .testTag("client-row-${client.id}")
                .padding(horizontal = VelvitixSpacing.large, vertical = ROW_VERTICAL_PADDING),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(AVATAR_SIZE),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Initials come from ClientListCollation, using the locale passed in for
                    // archive dates.
                    Text(
                        text = ClientListCollation.initials(client.name, archivedDateLocale),
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                    )
                }
            }
            Spacer(modifier = Modifier.width(VelvitixSpacing.medium))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = client.name,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (detail != null) {
                    Text(
                        text = detail,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The divider starts ROW_DIVIDER_INSET in from the start edge, and is left out wherever
        // showDivider is false.
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(start = ROW_DIVIDER_INSET),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }
}

@Composable
private fun ClientsLoading() {
    // The spinner gets a spoken description, because the indicator by itself gives screen readers
    // nothing to announce.
    val loadingDescription = stringResource(R.string.clients_loading)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("clients-loading"),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.semantics { contentDescription = loadingDescription },
        )
    }
}

/**
 * onAction is used only when actionLabel is given; without a label the default no-op is never
 * reached.
 */
@Composable
private fun ClientsMessage(
    title: String,
    description: String,
    tag: String,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
) {
    // Scrolls when large fonts make the message taller than the screen, centred otherwise.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag(tag),
        contentPadding = PaddingValues(VelvitixSpacing.jumbo),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_clients),
                    contentDescription = null,
                    modifier = Modifier.size(EMPTY_ICON_SIZE),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = title,
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
                if (actionLabel != null) {
                    Button(
                        onClick = onAction,
                        modifier = Modifier.padding(top = VelvitixSpacing.small),
                    ) {
                        Text(actionLabel)
                    }
                }
            }
        }
    }
}

/**
 * Caps the list width on wide screens; the box around the column centres it.
 */
private val CLIENTS_MAX_WIDTH = 840.dp
/**
 * A minimum height, so larger text can still grow the bar.
 */
private val TOP_BAR_HEIGHT = 56.dp
private val AVATAR_SIZE = 40.dp
private val ROW_VERTICAL_PADDING = 10.dp
/**
 * Where the row divider begins, measured from the row's start edge.
 */
private val ROW_DIVIDER_INSET = 68.dp
/**
 * Fixed width of the alphabet column that sits beside the list.
 */
private val ALPHABET_WIDTH = 20.dp
private val EMPTY_ICON_SIZE = 48.dp
