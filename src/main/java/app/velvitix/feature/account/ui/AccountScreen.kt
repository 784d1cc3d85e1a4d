/*
 * Renders the account destination in Jetpack Compose from the access state of an
 * AccountAccessPresenter and, once signed in, from a SyncSurfacePresenter and an optional
 * AccountDeletionRecoveryPresenter. AccountDestination collects the access state, starts loading
 * once, and shows one of three things: the authenticated content, the unavailable-session retry
 * view, or a progress indicator for every other AccountScreen case. The state's isWorking flag is
 * read throughout the screen. It disables back navigation and the change-password, logout,
 * deletion and deferred-resolution rows. User actions go back to the presenters or out through
 * navigation callbacks from the caller, and the logout dialog is shown only while the state's
 * confirmation flag is set. Sync rows are derived from SyncSurfaceUiState, and a fixed priority
 * order picks at most one error line.
 */
package app.velvitix.feature.account.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.core.auth.session.AuthSessionView
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.velvitixActionColors
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.sync.ui.SyncConflictCountBadge
import app.velvitix.feature.sync.ui.SyncSurfacePresenter
import app.velvitix.feature.sync.ui.SyncSurfaceUiState
import app.velvitix.feature.sync.ui.UnavailableSyncSurfacePresenter
import java.time.Instant
import java.time.ZoneId

/**
 * Steps of the account flow. AccountDestination renders only Authenticated and Unavailable on
 * their own. Loading and every sign-in, registration and password-setup step fall through to the
 * progress branch, so a new case shows progress unless that when is extended.
 */
sealed interface AccountScreen {
    data object Loading : AccountScreen
    data object Unavailable : AccountScreen
    data object EmailEntry : AccountScreen
    data class SignIn(val mode: AccountSignInMode) : AccountScreen
    data class RegistrationStart(val email: String) : AccountScreen
    data class RegistrationCode(val email: String) : AccountScreen
    data class PasswordSetup(val email: String) : AccountScreen
    /**
     * Only session.email is read from the session in this file.
     */
    data class Authenticated(val session: AuthSessionView) : AccountScreen
}

/**
 * Caps the content column on wide windows, and the outer Box centres it. For example, a 1200dp
 * window gets an 840dp column with 180dp of background on each side.
 */
private val ACCOUNT_MAX_WIDTH: Dp = 840.dp

/**
 * Entry composable for the destination. deletionRecoveryPresenter defaults to null, which hides
 * the deferred-deletion rows and disables the profile's cancel fallback. The data-source and
 * conflicts callbacks default to no-ops, and syncPresenter defaults to
 * UnavailableSyncSurfacePresenter.
 */
@Composable
fun AccountDestination(
    presenter: AccountAccessPresenter,
    onBack: () -> Unit,
    onOpenDeletion: () -> Unit,
    onOpenPasswordChange: () -> Unit,
    modifier: Modifier = Modifier,
    syncPresenter: SyncSurfacePresenter = UnavailableSyncSurfacePresenter,
    onOpenDataSource: () -> Unit = {},
    onOpenConflicts: () -> Unit = {},
    deletionRecoveryPresenter: AccountDeletionRecoveryPresenter? = null,
) {
    // Collected with the lifecycle, so updates pause while the host is below STARTED; every branch
    // and the dialog below read this one snapshot.
    val state by presenter.accessState.collectAsStateWithLifecycle()
    // Load once when the destination enters the composition.
    LaunchedEffect(Unit) { presenter.load() }
    // Fills the window and paints the background. Because the confirmation dialog is composed
    // inside this Box after the column, it is drawn over the content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("account-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn(max) comes before fillMaxWidth, so the column spans the full width up to the
        // cap. The safe-drawing insets keep the top bar and content clear of system bars and
        // cutouts.
        Column(
            modifier = Modifier
                .widthIn(max = ACCOUNT_MAX_WIDTH)
                .fillMaxWidth()
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            // Back stays disabled for as long as isWorking is true, matching the other account
            // actions.
            AccountTopBar(
                title = stringResource(R.string.account_title),
                onBack = onBack,
                backEnabled = !state.isWorking,
            )
            // Only two screens get dedicated content. Loading, EmailEntry, SignIn,
            // RegistrationStart, RegistrationCode and PasswordSetup all fall to the else branch
            // and show the loading label.
            when (val screen = state.screen) {
                is AccountScreen.Authenticated -> AuthenticatedContent(
                    email = screen.session.email,
                    state = state,
                    presenter = presenter,
                    onOpenDeletion = onOpenDeletion,
                    onOpenPasswordChange = onOpenPasswordChange,
                    syncPresenter = syncPresenter,
                    onOpenDataSource = onOpenDataSource,
                    onOpenConflicts = onOpenConflicts,
                    deletionRecoveryPresenter = deletionRecoveryPresenter,
                )
                // Retry is routed to the presenter; the feedback and working flag shown with it
                // come from the same state.
                AccountScreen.Unavailable -> AccountSessionUnavailableContent(
                    state = state,
                    onRetry = presenter::retryUnavailableSession,
                )
                else -> AccountProgress(stringResource(R.string.account_loading))
            }
        }
        // Visibility depends only on isShowingLogoutConfirmation, so the dialog closes only when
        // the presenter clears that flag after confirmLogout or dismissLogoutConfirmation.
        if (state.isShowingLogoutConfirmation) {
            VelvitixConfirmationDialog(
                title = stringResource(R.string.account_logout_confirm_title),
                message = stringResource(R.string.account_logout_confirm_message),
                actions = listOf(
                    VelvitixConfirmationDialogAction(
                        title = stringResource(R.string.account_logout_confirm_action),
                        style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                        testTag = "account-logout-confirm",
                        onClick = presenter::confirmLogout,
                    ),
                ),
                onDismiss = presenter::dismissLogoutConfirmation,
            )
        }
    }
}

// Top bar of the account screen: a back button, the centred heading title and a
// trailing spacer laid out in a single row.
@Composable
fun AccountTopBar(title: String, onBack: () -> Unit, backEnabled: Boolean) {
    // A minimum height of 56dp gives a row at least that tall, even when the title is short.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .padding(horizontal = VelvitixSpacing.xSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VelvitixToolbarIconButton(
            R.drawable.ic_back,
            stringResource(R.string.navigation_back_action),
            onBack,
            enabled = backEnabled,
        )
        // heading() marks the title as a heading for accessibility services. weight(1f) gives it
        // all the width left between the back button and the trailing spacer.
        Text(
            title,
            Modifier.weight(1f).semantics { heading() },
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
        // Fixed 48dp trailing slot. The title is centred between the back button and this spacer,
        // so it lands at the bar's centre only when the button is also 48dp wide.
        Spacer(Modifier.size(48.dp))
    }
}

/**
 * Start inset for dividers between icon rows, so each divider starts past the icon column rather
 * than at the surface edge. The deferred-deletion rows and the logout/deletion rows both use it.
 */
private val ACCOUNT_ICON_ROW_DIVIDER_INSET = 52.dp

/**
 * Signed-in page as one scrolling column of surfaces, spaced by VelvitixSpacing.jumbo, in this
 * order: profile, optional deferred-deletion notice, sync section, feedback label, conflicts row,
 * then logout and deletion. Sync and conflicts appear only while syncState.isAvailable is true.
 */
@Composable
private fun AuthenticatedContent(
    email: String,
    state: AccountAccessUiState,
    presenter: AccountAccessPresenter,
    onOpenDeletion: () -> Unit,
    onOpenPasswordChange: () -> Unit,
    syncPresenter: SyncSurfacePresenter,
    onOpenDataSource: () -> Unit,
    onOpenConflicts: () -> Unit,
    deletionRecoveryPresenter: AccountDeletionRecoveryPresenter?,
) {
    // Sync state is collected here rather than in AccountDestination, so it is observed only while
    // the authenticated content is composed.
    val syncState by syncPresenter.surfaceState.collectAsStateWithLifecycle()
    // False without a recovery presenter; otherwise whether a deferred deletion request exists.
    val hasDeferredDeletion = deletionRecoveryPresenter
        ?.hasDeferredRequest
        ?.collectAsStateWithLifecycle()
        ?.value == true
    // verticalScroll is applied before padding, so the padding scrolls together with the content
    // instead of staying fixed.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = VelvitixSpacing.large,
                    vertical = VelvitixSpacing.large,
                ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.jumbo),
    ) {
        // Two flags reach the profile block. passwordChangeEnabled mirrors the working flag, and
        // hasDeferredDeletion separately blocks the change-password row while a deferred request
        // exists.
        Surface(
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
        ) {
            // The cancel fallback is shown only while a deferred deletion request exists.
            AccountProfileBlock(
                email = email,
                modifier = Modifier.padding(VelvitixSpacing.xLarge),
                showCancelFallback = hasDeferredDeletion,
                onOpenPasswordChange = onOpenPasswordChange,
                passwordChangeEnabled = !state.isWorking,
            )
        }
        // Shown only while a deferred deletion request is reported.
        val recoveryPresenter = deletionRecoveryPresenter
        // The presenter is copied to a local so the null check smart-casts. The same
        // hasDeferredRequest flow read for hasDeferredDeletion is collected again here, so the
        // notice and the profile's fallback follow one source.
        if (recoveryPresenter != null) {
            val hasDeferred by
                recoveryPresenter.hasDeferredRequest.collectAsStateWithLifecycle()
            // When true, a two-row surface appears: an icon-and-text notice, an inset divider,
            // then the tappable resolve row.
            if (hasDeferred) {
                Surface(
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Column {
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 56.dp)
                                    .padding(horizontal = VelvitixSpacing.large)
                                    .testTag("account-deletion-deferred-row"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Non-interactive: informational only.
                            Icon(
                                painter = painterResource(R.drawable.ic_trash),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Start padding separates the text from the 24dp icon; the divider
                            // inset below lines up with this text column.
                            Text(
                                text = stringResource(R.string.account_deletion_deferred_row),
                                modifier = Modifier.padding(start = VelvitixSpacing.large),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                        HorizontalDivider(
                            modifier =
                                Modifier.padding(
                                    start = ACCOUNT_ICON_ROW_DIVIDER_INSET,
                                    end = VelvitixSpacing.large,
                                ),
                            color = MaterialTheme.colorScheme.outlineVariant,
                        )
                        // The resolve row calls resumeDeferredDecision on the recovery presenter.
                        // Like the other account actions it is disabled while isWorking, and
                        // Role.Button announces it as a button.
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 56.dp)
                                    .clickable(
                                        enabled = !state.isWorking,
                                        role = Role.Button,
                                        onClick = recoveryPresenter::resumeDeferredDecision,
                                    )
                                    .padding(horizontal = VelvitixSpacing.large)
                                    .testTag("account-deletion-deferred-resolve"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = stringResource(R.string.account_deletion_deferred_resolve),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
            }
        }
        // Sync section, shown only while sync is available.
        if (syncState.isAvailable) {
            // onOpenDataSource is handed over as resolveChoice, the target of the data-source link
            // inside the section.
            AccountSyncSection(
                state = syncState,
                presenter = syncPresenter,
                onOpenDataSource = onOpenDataSource,
            )
        }
        // Presenter feedback sits between the sync and conflicts sections; nothing is drawn when
        // it is null.
        state.feedback?.let { feedback ->
            AccountFeedbackLabel(feedback, Modifier.testTag("account-feedback"))
        }
        // Conflicts row, shown only while sync is available.
        if (syncState.isAvailable) {
            // Only the badge count is passed, so this row does not observe sync state itself.
            AccountConflictsSection(
                conflictBadgeCount = syncState.conflictBadgeCount,
                onOpenConflicts = onOpenConflicts,
            )
        }

        // Logout and deletion share one surface, separated by an inset divider.
        Surface(
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
        ) {
            // Logout only asks the presenter to show the confirmation dialog drawn by
            // AccountDestination. Deletion leaves through onOpenDeletion. Both rows are disabled
            // while isWorking.
            Column {
                // Logout
                AccountDestructiveRow(
                    title = stringResource(R.string.account_logout),
                    iconRes = R.drawable.ic_logout,
                    enabled = !state.isWorking,
                    testTag = "account-logout-button",
                    onClick = presenter::requestLogoutConfirmation,
                )
                HorizontalDivider(
                    modifier = Modifier.padding(start = ACCOUNT_ICON_ROW_DIVIDER_INSET, end = VelvitixSpacing.large),
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
                // Delete: opens the account-deletion screen.
                AccountDestructiveRow(
                    title = stringResource(R.string.account_delete_link),
                    iconRes = R.drawable.ic_trash,
                    enabled = !state.isWorking,
                    testTag = "account-deletion-link",
                    onClick = onOpenDeletion,
                )
            }
        }
    }
}

// Authenticated account content: the email row, a divider and the change-password row. While a
// deferred deletion request is open (showCancelFallback), the password change is not offered as an
// action; the deletion rows below resolve the request first.
@Composable
private fun AccountProfileBlock(
    email: String,
    modifier: Modifier = Modifier,
    showCancelFallback: Boolean,
    onOpenPasswordChange: () -> Unit,
    passwordChangeEnabled: Boolean,
) {
    Column(modifier = modifier) {
        // Email row. A weighted spacer pushes the email to the end, and unlike AccountLabeledRow
        // it never switches to a stacked layout.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = VelvitixSpacing.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.account_email_row),
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = email,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        AccountRowDivider()
        // The change-password row is disabled while an account operation is running.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(
                    enabled = passwordChangeEnabled && !showCancelFallback,
                    role = Role.Button,
                    onClick = onOpenPasswordChange,
                )
                .padding(horizontal = VelvitixSpacing.large)
                .testTag("account-change-password-link"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icons are decorative (null description), so the row's text alone carries its
            // meaning for accessibility.
            Icon(
                painter = painterResource(R.drawable.ic_lock_rotation),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = VelvitixSpacing.medium)
                    .size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = stringResource(R.string.account_change_password_link),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
            )
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Full-width tappable row whose icon and title both use the theme's destructive action colour.
 * enabled gates the click, and testTag names the row for UI tests.
 */
@Composable
private fun AccountDestructiveRow(
    title: String,
    iconRes: Int,
    enabled: Boolean,
    testTag: String,
    showsChevron: Boolean = false,
    onClick: () -> Unit,
) {
    // The destructive colour is read once and shared by the icon and the title.
    val destructive = MaterialTheme.velvitixActionColors.destructive
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = VelvitixSpacing.large)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = destructive,
        )
        // weight(1f) lets the title take the remaining width, which pushes the optional chevron to
        // the row's end.
        Text(
            text = title,
            modifier = Modifier
                .padding(start = VelvitixSpacing.large)
                .weight(1f),
            color = destructive,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (showsChevron) {
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Shown when the session cannot be restored: a shield hero with a title and message, any presenter
 * feedback, then a retry button. The column scrolls, so long text or large fonts stay reachable.
 */
@Composable
internal fun AccountSessionUnavailableContent(
    state: AccountAccessUiState,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(VelvitixSpacing.large),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xxLarge),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AccountAuthHero(
            R.drawable.ic_shield_lock,
            MaterialTheme.colorScheme.tertiary,
            stringResource(R.string.account_session_unavailable_title),
            stringResource(R.string.account_session_unavailable_message),
        )
        state.feedback?.let { feedback ->
            AccountFeedbackLabel(feedback)
        }
        // Receives the working flag together with the loading label, next to the retry label;
        // onRetry is the presenter's retryUnavailableSession.
        AccountPrimaryButton(
            stringResource(R.string.account_gate_retry),
            stringResource(R.string.account_loading),
            state.isWorking,
            true,
            onRetry,
            testTag = "account-session-retry",
        )
    }
}

/**
 * Wraps the sync content in a rounded surface and passes onOpenDataSource on as the content's
 * resolveChoice.
 */
@Composable
private fun AccountSyncSection(
    state: SyncSurfaceUiState,
    presenter: SyncSurfacePresenter,
    onOpenDataSource: () -> Unit,
) {
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
        AccountSyncSectionContent(state, presenter, resolveChoice = onOpenDataSource)
    }
}

// Content of the account sync section: last successful sync, pending changes,
// error text, the sync-now action and the data source link.
@Composable
internal fun AccountSyncSectionContent(
    state: SyncSurfaceUiState,
    presenter: SyncSurfacePresenter,
    resolveChoice: () -> Unit,
) {
    Column {
        // Leads with the time of the last successful sync, or the "never"
        // label when there has been none.
        val lastSuccessLabel = stringResource(R.string.sync_account_last_success_label)
        // A null lastSuccessAt falls back to the never label. Otherwise the instant is formatted
        // as a date and time in the system zone.
        val lastSuccessValue = state.lastSuccessAt?.let { formatSyncInstant(it) }
            ?: stringResource(R.string.sync_account_last_success_never)
        AccountLabeledRow(
            label = lastSuccessLabel,
            value = lastSuccessValue,
            testTag = "account-sync-status-last-success",
        )
        // The pending row and its divider appear only for a positive count; a count of zero hides
        // both.
        if (state.pendingChangeCount > 0) {
            AccountRowDivider()
            AccountLabeledRow(
                label = stringResource(R.string.sync_account_pending_label),
                value = state.pendingChangeCount.toString(),
                testTag = "account-sync-status-pending",
            )
        }
        // At most one error line is shown. syncStatusErrorText picks a single message by priority,
        // and when it returns null neither the divider nor the row is drawn.
        syncStatusErrorText(state)?.let { errorText ->
            AccountRowDivider()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = VelvitixSpacing.large,
                        vertical = VelvitixSpacing.medium,
                    )
                    .testTag("account-sync-status-error"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_warning),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.velvitixStatusColors.warning.accent,
                )
                Text(
                    text = errorText,
                    modifier = Modifier.padding(start = VelvitixSpacing.medium),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // This divider is unconditional, so the sync-now row is always separated from whatever row
        // precedes it.
        AccountRowDivider()
        // While a run is in flight the row shows the working label and is
        // disabled.
        val syncNowRunning = state.isRunning
        // The method reference is remembered per presenter, so the clickable receives the same
        // function object across recompositions.
        val requestServerChanges = remember(presenter) {
            presenter::syncNow
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(enabled = !syncNowRunning, onClick = requestServerChanges)
                .padding(horizontal = VelvitixSpacing.large)
                .testTag("account-sync-now-button"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_restore),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = VelvitixSpacing.medium)
                    .size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // The label switches on isRunning, the same flag that disables the row.
            Text(
                text = stringResource(
                    if (state.isRunning) {
                        R.string.sync_account_sync_now_working
                    } else {
                        R.string.sync_account_sync_now_action
                    },
                ),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // The data-source link appears only when actionRequired is set. The same flag makes
        // syncStatusErrorText return the action-required message unless clientOutdated or
        // transportFailure takes precedence.
        if (state.actionRequired) {
            AccountRowDivider()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    // Taps through to the data-source choice. Always
                    // enabled; only the sync-now row above gates on the
                    // running state.
                    .clickable(onClick = resolveChoice)
                    .padding(horizontal = VelvitixSpacing.large)
                    .testTag("account-sync-authority-choice-link"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Leading swap icon, the link label, and a trailing chevron
                // that carries the hint as its content description.
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_triangle_swap),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = VelvitixSpacing.medium)
                        .size(24.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = stringResource(R.string.sync_account_data_source_link),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Unlike the other chevrons in this file, this one has a content description, so
                // the hint reaches accessibility services.
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_right),
                    contentDescription = stringResource(
                        R.string.sync_account_data_source_hint,
                    ),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Collects the style, a remembered TextMeasurer and the density, then delegates to
 * accountLabeledRowContent. The BoxWithConstraints scope supplies the width left after the
 * horizontal padding.
 */
@Composable
private fun AccountLabeledRow(
    label: String,
    value: String,
    testTag: String,
) {
    val labelStyle = MaterialTheme.typography.bodyLarge
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // propagateMinConstraints = false keeps the box's 44dp minimum height from being forced onto
    // the inner Row or Column.
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.small)
                .testTag(testTag),
        contentAlignment = Alignment.CenterStart,
        propagateMinConstraints = false,
    ) {
        accountLabeledRowContent(
            label = label,
            value = value,
            style = labelStyle,
            density = density,
            measurer = textMeasurer,
            boxWithConstraints = this,
        )
    }
}

/**
 * Single row that links to the conflicts screen. It is always enabled, and it shows the count
 * badge only for a positive count, so zero renders the row without one.
 */
@Composable
private fun AccountConflictsSection(
    conflictBadgeCount: Int,
    onOpenConflicts: () -> Unit,
) {
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clickable(onClick = onOpenConflicts)
                    .padding(horizontal = VelvitixSpacing.large)
                    .testTag("account-sync-conflicts-link"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_arrow_triangle_branch),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = VelvitixSpacing.medium)
                    .size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = stringResource(R.string.sync_account_conflicts_link),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            if (conflictBadgeCount > 0) {
                // End padding keeps the badge off the trailing chevron.
                SyncConflictCountBadge(
                    count = conflictBadgeCount,
                    modifier = Modifier.padding(end = VelvitixSpacing.small),
                )
            }
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Puts label and value on one row when both fit the available width, otherwise stacks them.
@Composable
internal fun accountLabeledRowContent(
    label: String,
    value: String,
    style: TextStyle,
    density: Density,
    measurer: TextMeasurer,
    boxWithConstraints: BoxWithConstraintsScope,
) {
    // Remembered per label, value, style, available width and density, so text is measured again
    // only when one of these changes.
    val fitsInline = remember(
        label,
        value,
        style,
        boxWithConstraints.maxWidth,
        density,
    ) {
        // Every quantity is converted to pixels so it can be compared with the measured text
        // widths.
        val maxWidthPx = with(density) { boxWithConstraints.maxWidth.toPx() }
        val spacingPx = with(density) { VelvitixSpacing.medium.toPx() }
        val labelWidthPx = measurer.measure(
            text = AnnotatedString(label),
            style = style,
            softWrap = false,
            maxLines = 1,
        ).size.width
        val valueWidthPx = measurer.measure(
            text = AnnotatedString(value),
            style = style,
            softWrap = false,
            maxLines = 1,
        ).size.width

        // Both texts are measured on one unwrapped line. For example, with 600px available and
        // 24px spacing, a 250px label and a 320px value need 594px and stay inline, while a 330px
        // value needs 604px and stacks.
        labelWidthPx + valueWidthPx + spacingPx <= maxWidthPx
    }

    if (fitsInline) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = label, style = style)
            // The weighted spacer takes all leftover width and pushes the value to the end. The
            // spacing counted in the check is only the minimum gap kept between the two texts.
            Spacer(Modifier.weight(1f))
            Text(
                text = value,
                style = style,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    } else {
        // Stacked fallback: label above value with a 2dp gap. Here either text may wrap, since
        // neither is limited to one line.
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(text = label, style = style)
            Text(
                text = value,
                style = style,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Divider inset by the same horizontal padding as the rows, used between rows that share one
 * surface.
 */
@Composable
private fun AccountRowDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/**
 * Returns one message by precedence: client outdated, then transport failure, then action
 * required, then attention required. For example, transportFailure and actionRequired both true
 * yield the transport message. Returns null when no flag is set.
 */
@Composable
private fun syncStatusErrorText(
    state: SyncSurfaceUiState,
): String? = when {
    state.clientOutdated -> stringResource(R.string.sync_account_error_client_outdated)
    state.transportFailure -> stringResource(R.string.sync_account_error_transport)
    state.actionRequired -> stringResource(R.string.sync_account_error_action_required)
    state.attentionRequired -> stringResource(R.string.sync_account_error_attention)
    else -> null
}

/**
 * Builds the formatter with systemTimeOfDayFormat from the first configured locale and the
 * device's 24-hour setting, then applies the "d MMM yyyy" pattern and the system default zone. The
 * formatter is remembered per locale and 24-hour pair.
 */
@Composable
private fun formatSyncInstant(
    instant: Instant,
): String {
    val locale = LocalConfiguration.current.locales[0]
    val context = LocalContext.current
    // is24HourFormat reads the user's device clock preference, so the time part follows that
    // setting rather than the locale alone.
    val is24Hour = DateFormat.is24HourFormat(context)
    val formatter = remember(locale, is24Hour) {
        systemTimeOfDayFormat(
            locale,
            is24Hour,
        ).dateTimeFormatter(
            "d MMM yyyy",
            ZoneId.systemDefault(),
        )
    }

    return formatter.format(instant)
}
