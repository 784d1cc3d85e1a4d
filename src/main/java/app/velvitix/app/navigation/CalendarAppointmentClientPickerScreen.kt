/*
 * Shows a full-screen client picker with a top bar, a search field and a body that depends on the
 * loading state in ClientsUiState. The caller owns the search query and the state, and this screen
 * filters the ready sections locally with filteredBy before choosing what to show. With no clients
 * at all, or no matches, it shows CalendarClientPickerEmptyState; otherwise
 * CalendarClientPickerList shows the sections. A create-client entry appears only when
 * onCreateClient is non-null. Test tags come from testTagPrefix, and the default "calendar" prefix
 * maps to the fixed tag constants below.
 */
package app.velvitix.app.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.feature.clients.ui.ClientListSectionUiModel
import app.velvitix.feature.clients.ui.ClientsContentUiState
import app.velvitix.feature.clients.ui.ClientsUiState
import java.util.UUID

/**
 * These tags are used when testTagPrefix is "calendar". The create tag is used for every prefix,
 * because both create entries below apply it directly.
 */
internal const val CALENDAR_CLIENT_PICKER_TAG = "calendar-appointment-client-picker"
internal const val CALENDAR_CLIENT_SEARCH_TAG = "calendar-client-search-field"
internal const val CALENDAR_CLIENT_CREATE_TAG = "calendar-client-create"

/**
 * Limits the width of the top bar, the search field and the body on wide windows, and the outer
 * column centers them horizontally.
 */
private val PICKER_MAX_WIDTH = 840.dp

/**
 * Selection is reported only as a client id through onSelectClient. selectedClientId marks one row
 * as chosen. selectionEnabled and showsDisclosureIndicator together decide whether rows respond to
 * taps and which trailing icon they show.
 */
@Composable
fun CalendarAppointmentClientPickerScreen(
    state: ClientsUiState,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onCreateClient: (() -> Unit)?,
    onSelectClient: (UUID) -> Unit,
    modifier: Modifier = Modifier,
    titleRes: Int = R.string.calendar_choose_client_title,
    emptyTitleRes: Int = R.string.calendar_choose_client_empty_title,
    emptyDescriptionRes: Int = R.string.calendar_choose_client_empty,
    searchEmptyDescriptionRes: Int = R.string.calendar_choose_client_search_empty,
    testTagPrefix: String = "calendar",
    selectedClientId: UUID? = null,
    selectionEnabled: Boolean = true,
    showsDisclosureIndicator: Boolean = true
) {
    // Sends system back to the same onBack as the toolbar button, so both ways of leaving run the
    // same caller code.
    BackHandler(onBack = onBack)
    Column(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .testTag(
                if (testTagPrefix == "calendar") {
                    // The default prefix keeps the fixed constant. Any other prefix builds the tag
                    // from the prefix, so a prefix of "x" gives "x-client-picker".
                    CALENDAR_CLIENT_PICKER_TAG
                } else {
                    "$testTagPrefix-client-picker"
                }
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The top bar is at least 56dp tall and holds the back button, a title that takes the
        // remaining width, and a trailing spacer.
        Row(
            modifier = Modifier
                .widthIn(max = PICKER_MAX_WIDTH)
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = VelvitixSpacing.xSmall),
            verticalAlignment = Alignment.CenterVertically
        ) {
            VelvitixToolbarIconButton(
                iconRes = R.drawable.ic_back,
                contentDescription = stringResource(R.string.navigation_back_action),
                onClick = onBack
            )
            // The single-line title is centered in its weighted slot and marked as a heading for
            // accessibility. Long titles are cut off with an ellipsis.
            Text(
                text = stringResource(titleRes),
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center
            )
            // A fixed 48dp trailing space sits opposite the leading back button, so the centered
            // title has room on both sides of it.
            Spacer(modifier = Modifier.size(48.dp))
        }
        // The field can be edited only when the content is Ready. While loading or after a failure
        // it is disabled but still shows the current query.
        val searchEnabled = state.content is ClientsContentUiState.Ready
        OutlinedTextField(
            value = searchQuery,
            onValueChange = onSearchQueryChange,
            modifier = Modifier
                .widthIn(max = PICKER_MAX_WIDTH)
                .fillMaxWidth()
                .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium)
                .testTag(if (testTagPrefix == "calendar") CALENDAR_CLIENT_SEARCH_TAG else "$testTagPrefix-client-search"),
            enabled = searchEnabled,
            singleLine = true,
            placeholder = { Text(stringResource(R.string.calendar_choose_client_search_hint)) },
            leadingIcon = { Icon(painter = painterResource(R.drawable.ic_search), contentDescription = null) },
            trailingIcon = if (searchQuery.isEmpty()) {
                // The clear icon appears only when the query is not empty. Clearing sends ""
                // through onSearchQueryChange, so the field empties only once the caller updates
                // searchQuery.
                null
            } else {
                {
                    IconButton(onClick = { onSearchQueryChange("") }) {
                        Icon(
                            painter = painterResource(R.drawable.ic_close),
                            contentDescription = stringResource(R.string.clients_search_clear_action)
                        )
                    }
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
        )

        // The body fills the remaining height and centers the spinner, the error column and the
        // empty states.
        Box(
            modifier = Modifier
                .widthIn(max = PICKER_MAX_WIDTH)
                .fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            when (val content = state.content) {
                // Loading shows only a spinner, and Failed shows a message with a retry button
                // that calls onRetry.
                ClientsContentUiState.Loading -> CircularProgressIndicator()
                ClientsContentUiState.Failed -> Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium)
                ) {
                    Text(stringResource(R.string.calendar_choose_client_error))
                    Button(onClick = onRetry) { Text(stringResource(R.string.calendar_retry_action)) }
                }
                is ClientsContentUiState.Ready -> {
            // Filtering runs again on every recomposition, using the current query and the ready
            // sections.
            val sections = content.sections.filteredBy(searchQuery)
            // totalClientCount is checked before the filtered result, so a user with no clients
            // sees the "no clients" copy even with a query typed. For example, a total of 0 with
            // the query "an" takes this branch, not the not-found one.
            if (content.totalClientCount == 0) {
                CalendarClientPickerEmptyState(
                    title = stringResource(emptyTitleRes),
                    description = stringResource(emptyDescriptionRes),
                    createLabel = stringResource(R.string.calendar_choose_client_create),
                    onCreateClient = onCreateClient
                )
            } else if (sections.isEmpty()) {
                // Clients exist but the query matched none, so filteredBy dropped every section.
                // For example, the query "zz" gives this branch when no client name or phone
                // contains "zz".
                CalendarClientPickerEmptyState(
                    title = stringResource(R.string.calendar_choose_client_not_found),
                    description = stringResource(searchEmptyDescriptionRes),
                    createLabel = stringResource(R.string.calendar_choose_client_create),
                    onCreateClient = onCreateClient
                )
            } else {
                CalendarClientPickerList(
                    sections = sections,
                    onCreateClient = onCreateClient,
                    onSelectClient = onSelectClient,
                    testTagPrefix = testTagPrefix,
                    selectedClientId = selectedClientId,
                    selectionEnabled = selectionEnabled,
                    showsDisclosureIndicator = showsDisclosureIndicator
                )
            }
                }
            }
        }
    }
}

/**
 * Shows a centered title, a muted description and an optional create button. It is used both for
 * an empty client list and for a search with no results.
 */
@Composable
private fun CalendarClientPickerEmptyState(
    title: String,
    description: String,
    createLabel: String,
    onCreateClient: (() -> Unit)?
) {
    Column(
        modifier = Modifier.padding(VelvitixSpacing.xLarge),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium)
    ) {
        Text(
            text = title,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = description,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The create button exists only when the caller passes a callback. Its tag is the fixed
        // create tag whatever testTagPrefix is.
        onCreateClient?.let { create ->
            Button(
                onClick = create,
                modifier = Modifier.testTag(CALENDAR_CLIENT_CREATE_TAG)
            ) {
                Text(createLabel)
            }
        }
    }
}

/**
 * Shows each section as a header item followed by its client rows, and then an optional create row
 * at the end. All of this sits in one lazy column with spacing between items.
 */
@Composable
private fun CalendarClientPickerList(
    sections: List<ClientListSectionUiModel>,
    onCreateClient: (() -> Unit)?,
    onSelectClient: (UUID) -> Unit,
    testTagPrefix: String,
    selectedClientId: UUID?,
    selectionEnabled: Boolean,
    showsDisclosureIndicator: Boolean
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(VelvitixSpacing.large),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
    ) {
        // Header keys are built from the section title and row keys from the client id. Lazy list
        // keys must be unique across the whole list, so section titles must differ and each client
        // id may appear only once.
        sections.forEach { section ->
            item(key = "header-${section.title}") {
                Text(
                    text = section.title,
                    modifier = Modifier.padding(
                        horizontal = VelvitixSpacing.small,
                        vertical = VelvitixSpacing.xSmall
                    ),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // A row is marked as selected when its id equals selectedClientId. When
            // selectedClientId is null, no row is marked.
            items(section.clients, key = { it.id }) { client ->
                val selected = client.id == selectedClientId
                ListItem(
                    modifier = Modifier.then(
                        if (selectionEnabled || showsDisclosureIndicator) {
                            // When selection is off but the disclosure chevron is shown, the row
                            // keeps a disabled clickable and does not respond to taps. When both
                            // flags are false, no clickable modifier is added at all.
                            Modifier.clickable(enabled = selectionEnabled) { onSelectClient(client.id) }
                        } else {
                            Modifier
                        }
                    ).testTag("$testTagPrefix-client-${client.id}"),
                    headlineContent = { Text(client.name) },
                    supportingContent = when {
                        // The phone appears as a supporting line only when it is non-null.
                        // Otherwise the row shows just the name.
                        client.phone != null -> { { Text(client.phone.orEmpty()) } }
                        else -> null
                    },
                    trailingContent = when {
                        // The selected icon takes priority over the disclosure chevron, so a
                        // selected row never shows the chevron.
                        selected -> {
                            {
                                Icon(
                                    painter = painterResource(R.drawable.ic_add),
                                    contentDescription = stringResource(R.string.appointment_checkout_selected),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                            }
                        }
                        // Unselected rows show the chevron only when showsDisclosureIndicator is
                        // true; otherwise they have no trailing content.
                        showsDisclosureIndicator -> {
                            {
                                Icon(
                                    painter = painterResource(R.drawable.ic_chevron_forward),
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                        else -> null
                    }
                )
            }
        }
        // The create row is added after every section with the fixed key "new-client", so it
        // always comes last in the list.
        onCreateClient?.let { create ->
            item(key = "new-client") {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button, onClick = create)
                        .testTag(CALENDAR_CLIENT_CREATE_TAG),
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surfaceContainer
                ) {
                    Row(
                        modifier = Modifier.padding(VelvitixSpacing.medium),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_add),
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = stringResource(R.string.calendar_choose_client_create),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
        }
    }
}

/**
 * Trims the query, and a blank result returns the receiver list unchanged. Otherwise it keeps the
 * clients whose name or phone contains the query, ignoring case, and drops sections left with no
 * clients. For example, " ann " becomes "ann": a section holding Anna and Bob keeps only Anna, and
 * a section holding only Carl is removed.
 */
private fun List<ClientListSectionUiModel>.filteredBy(
    query: String
): List<ClientListSectionUiModel> {
    val normalized = query.trim()
    if (normalized.isEmpty()) return this
    return mapNotNull { section ->
        val clients = section.clients.filter { client ->
            client.name.contains(normalized, ignoreCase = true) ||
                client.phone?.contains(normalized, ignoreCase = true) == true
        }
        // copy keeps every other field of the section, such as its title, and replaces only the
        // client list. takeIf returns null for an empty section, so mapNotNull leaves that section
        // out.
        section.copy(clients = clients).takeIf { it.clients.isNotEmpty() }
    }
}
