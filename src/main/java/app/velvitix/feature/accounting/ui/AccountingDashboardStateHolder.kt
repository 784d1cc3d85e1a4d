/*
 * Keeps the dashboard selection (period, anchor date, open overlay), the presentation context
 * (zone, locale) and a retry counter as state flows, and saves the selection after each user
 * action. It turns their combination into a stream of UI states. Each distinct request resolves to
 * a period window. The window's database query and the shared ledger and expense reads are
 * combined and projected on the computation dispatcher, then joined with context for the recent
 * operations. flatMapLatest and mapLatest cancel work for superseded requests and inputs, and
 * reduceAndReport folds the loads into UI state while logging each distinct failure once.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.common.logging.WarningLogger
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.accounting.data.AccountingDashboardQuerySnapshot
import app.velvitix.feature.accounting.data.AccountingDashboardReadSource
import app.velvitix.feature.accounting.data.AccountingRecentOperationContextReadSource
import app.velvitix.feature.accounting.data.AccountingRecentOperationContextRequest
import app.velvitix.feature.accounting.data.AccountingRecentOperationContextSnapshot
import app.velvitix.feature.accounting.domain.AccountingDashboardBuildResult
import app.velvitix.feature.accounting.domain.AccountingOperationItem
import app.velvitix.feature.accounting.domain.AccountingPeriod
import app.velvitix.feature.accounting.domain.AccountingPeriodResolution
import app.velvitix.feature.accounting.domain.AccountingPeriodResolver
import app.velvitix.feature.accounting.domain.AccountingPeriodWindow
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Keeps content already on screen only when it belongs to the same period window, so switching
 * periods never shows figures from another window. For example, with Ready content for March, a
 * Loading for March gives Refreshing with that content, while a Loading for April gives a plain
 * Loading for the April selection.
 */
internal fun reduceDashboardState(
    previousState: AccountingDashboardUiState,
    load: AccountingDashboardLoad,
): AccountingDashboardUiState =
    when (load) {
        is AccountingDashboardLoad.Loading -> {
            // Null when the previous state has no content or its content was projected for a
            // different window.
            val previous = previousState.contentFor(load.window)

            if (previous != null) {
                AccountingDashboardUiState.Refreshing(previous)
            } else {
                AccountingDashboardUiState.Loading(load.selection)
            }
        }

        is AccountingDashboardLoad.Ready -> {
            AccountingDashboardUiState.Ready(load.content)
        }

        is AccountingDashboardLoad.Refreshing -> {
            AccountingDashboardUiState.Refreshing(load.previous)
        }

        is AccountingDashboardLoad.Failed -> {
            // Prefers the content the failed load already carries, such as a projection that
            // succeeded before a shared read failed. Otherwise it falls back to the previous
            // state's content for the same window. A null window, which comes from a period that
            // failed to resolve, yields no previous content.
            AccountingDashboardUiState.Failed(
                selection = load.selection,
                failure = load.failure,
                previous = load.projectedPrevious ?: load.window?.let(previousState::contentFor),
            )
        }
    }

/**
 * Matches by comparing the projection's period with the whole window, not just the period kind.
 */
private fun AccountingDashboardUiState.contentFor(
    window: AccountingPeriodWindow,
): AccountingDashboardContent? =
    contentOrNull?.takeIf { content ->
        content.projection.period == window
    }

internal fun AccountingPeriodWindow.toSelection(): AccountingDashboardSelection =
    AccountingDashboardSelection(
        period = period,
        anchorDate = anchorDate,
    )

/**
 * Only Loading yields null. Refreshing and Failed yield their previous value, so observeWindow can
 * keep projecting with the last known ledger or expenses during a refresh or after a failure.
 */
internal val <T> AccountingDashboardSharedValueState<out T>.valueOrNull: T?
    get() = when (this) {
        AccountingDashboardSharedValueState.Loading -> null
        is AccountingDashboardSharedValueState.Refreshing -> previous
        is AccountingDashboardSharedValueState.Ready -> value
        is AccountingDashboardSharedValueState.Failed -> previous
    }

/**
 * Non-null only for Failed, so a value that is only refreshing never counts as a failure.
 */
internal val AccountingDashboardSharedValueState<*>.failureOrNull: AccountingDashboardSharedReadFailure?
    get() = (this as? AccountingDashboardSharedValueState.Failed)?.failure

internal val AccountingDashboardSharedValueState<*>.isRefreshing: Boolean
    get() = this is AccountingDashboardSharedValueState.Refreshing

/**
 * The default sharingStarted keeps the derived flows running for a grace period after the last
 * subscriber leaves. The savedState default means nothing is restored or persisted unless a real
 * store is supplied.
 */
internal class AccountingDashboardStateHolder(
    private val queries: AccountingDashboardReadSource,
    private val recentContextSource: AccountingRecentOperationContextReadSource,
    private val sharedReadPresenter: AccountingDashboardSharedReadPresenter,
    private val logger: WarningLogger,
    private val clock: Clock,
    private val zoneIdProvider: ZoneIdProvider,
    coroutineScope: CoroutineScope,
    private val computationDispatcher: CoroutineDispatcher,
    initialLocale: Locale,
    private val savedState: AccountingDashboardSavedState = EmptyAccountingDashboardSavedState,
    sharingStarted: SharingStarted = SharingStarted.WhileSubscribed(CONFIGURATION_CHANGE_GRACE_MILLIS),
) {
    /**
     * The zone is read once and shared by the initial anchor date, the initial today value and the
     * initial presentation context, so all three agree.
     */
    private val initialZoneId: ZoneId = zoneIdProvider.currentZoneId()
    /**
     * A restored snapshot wins. Otherwise the dashboard starts on the month containing today's
     * date in the initial zone, with the overlay the snapshot type defaults to.
     */
    private val initialSelection = savedState.restore() ?: AccountingDashboardSavedSnapshot(
        period = AccountingPeriod.MONTH,
        anchorDate = clock.instant().atZone(initialZoneId).toLocalDate(),
    )
    /**
     * The only source of user choices. Each mutator below changes it and then calls
     * persistSelection.
     */
    private val selection = MutableStateFlow(initialSelection)
    /**
     * Derived from the selection alone, so opening or closing an overlay updates this without the
     * request needing to carry the overlay.
     */
    val overlayState: StateFlow<AccountingDashboardOverlay> = selection
        .map { current -> current.overlay }
        .stateIn(coroutineScope, sharingStarted, initialSelection.overlay)
    private val presentationContext = MutableStateFlow(
        AccountingDashboardPresentationContext(initialZoneId, initialLocale),
    )
    /**
     * Bumped by retry. A new generation makes an otherwise identical request differ, so it passes
     * distinctUntilChanged and flatMapLatest subscribes to the queries again.
     */
    private val retryGeneration = MutableStateFlow(0L)
    /**
     * The counter's value is never read. Bumping it only makes combine run again so today's date
     * is recomputed from the clock.
     */
    private val todayRefresh = MutableStateFlow(0L)
    /**
     * Recomputed when the zone changes or refreshToday is called. The StateFlow only emits when
     * the computed date actually differs.
     */
    val todayState: StateFlow<LocalDate> = combine(presentationContext, todayRefresh) { context, _ ->
        clock.instant().atZone(context.zoneId).toLocalDate()
    }.stateIn(
        coroutineScope,
        sharingStarted,
        clock.instant().atZone(initialZoneId).toLocalDate(),
    )

    /**
     * Holds the description of the last failure that was logged, so an identical failure from
     * repeated emissions is not logged again. It is cleared by a Ready load and by retry.
     */
    private var lastReportedFailure: String? = null

    fun refreshToday() {
        todayRefresh.update { current -> current + 1L }
    }

    /**
     * Choosing the current period leaves everything unchanged, including an open overlay. A
     * different period closes any overlay and keeps the anchor date, so the new window is the one
     * of the new granularity that contains the old anchor.
     */
    fun selectPeriod(period: AccountingPeriod) {
        selection.update { current ->
            if (current.period == period) {
                current
            } else {
                current.copy(
                    period = period,
                    overlay = AccountingDashboardOverlay.NONE,
                )
            }
        }
        persistSelection()
    }

    /**
     * Resolves the date against the current period. On success it stores the anchor date reported
     * by the resolved window, not the raw argument. On failure it keeps the old anchor but still
     * closes the overlay. The context is read once before the update, so a retried update lambda
     * uses the same zone and locale.
     */
    fun selectAnchorDate(anchorDate: LocalDate) {
        val context = presentationContext.value
        selection.update { current ->
            when (val resolution = AccountingPeriodResolver.resolve(
                period = current.period,
                anchorDate = anchorDate,
                zoneId = context.zoneId,
                locale = context.locale,
            )) {
                is AccountingPeriodResolution.Failure -> current.copy(
                    overlay = AccountingDashboardOverlay.NONE,
                )
                is AccountingPeriodResolution.Success -> current.copy(
                    anchorDate = resolution.window.anchorDate,
                    overlay = AccountingDashboardOverlay.NONE,
                )
            }
        }
        persistSelection()
    }

    /**
     * Does nothing when an overlay is already open. Otherwise day and week periods open the date
     * picker, and month and year periods open the menu.
     */
    fun openPeriodPicker() {
        selection.update { current ->
            if (current.overlay != AccountingDashboardOverlay.NONE) {
                current
            } else {
                current.copy(
                    overlay = when (current.period) {
                        AccountingPeriod.DAY -> AccountingDashboardOverlay.PERIOD_DATE_PICKER
                        AccountingPeriod.WEEK -> AccountingDashboardOverlay.PERIOD_DATE_PICKER
                        AccountingPeriod.MONTH -> AccountingDashboardOverlay.PERIOD_MENU
                        AccountingPeriod.YEAR -> AccountingDashboardOverlay.PERIOD_MENU
                    },
                )
            }
        }
        persistSelection()
    }

    /**
     * Closing when nothing is open keeps the same value, but persistSelection still saves it.
     */
    fun dismissOverlay() {
        selection.update { current ->
            if (current.overlay == AccountingDashboardOverlay.NONE) {
                current
            } else {
                current.copy(overlay = AccountingDashboardOverlay.NONE)
            }
        }
        persistSelection()
    }

    /**
     * A zero amount returns before anything is saved. The current window is resolved first and
     * then moved by that many periods; a negative amount moves backwards. If either resolution
     * fails, the selection stays untouched.
     */
    fun movePeriodBy(amount: Int) {
        if (amount == 0) return
        val current = selection.value
        val context = presentationContext.value
        val currentWindow = (AccountingPeriodResolver.resolve(
            period = current.period,
            anchorDate = current.anchorDate,
            zoneId = context.zoneId,
            locale = context.locale,
        ) as? AccountingPeriodResolution.Success)?.window ?: return
        val moved = AccountingPeriodResolver.move(
            currentWindow,
            amount.toLong(),
            context.zoneId,
            context.locale,
        ) as? AccountingPeriodResolution.Success ?: return
        // Copies from the latest selection so its overlay is kept, and takes both period and
        // anchor date from the moved window.
        selection.value = selection.value.copy(period = moved.window.period, anchorDate = moved.window.anchorDate)
        persistSelection()
    }

    /**
     * Reads the zone again from the provider. A new context produces a new request and a new today
     * value.
     */
    fun refreshPresentationContext(locale: Locale) {
        presentationContext.value = AccountingDashboardPresentationContext(
            zoneId = zoneIdProvider.currentZoneId(),
            locale = locale,
        )
    }

    /**
     * Clearing the last reported failure lets the same failure be logged again if it comes back.
     * incrementExact throws ArithmeticException rather than wrapping. The shared ledger and
     * expense reads are asked to reload as well.
     */
    fun retry() {
        lastReportedFailure = null
        retryGeneration.update { current -> Math.incrementExact(current) }
        sharedReadPresenter.retryAccountingDashboardSharedReads()
    }

    private fun persistSelection() {
        savedState.save(selection.value)
    }

    /**
     * A period that cannot be resolved becomes a single Failed load with no window, so the reducer
     * keeps no previous content for it.
     */
    internal fun observeRequest(request: AccountingDashboardRequest): Flow<AccountingDashboardLoad> {
        return when (
            val resolution = AccountingPeriodResolver.resolve(
                period = request.selection.period,
                anchorDate = request.selection.anchorDate,
                zoneId = request.zoneId,
                locale = request.locale,
            )
        ) {
            is AccountingPeriodResolution.Failure -> flowOf(
                AccountingDashboardLoad.Failed(
                    selection = request.selection,
                    window = null,
                    failure = AccountingDashboardReadFailure.Period(resolution.reason),
                    projectedPrevious = null,
                ),
            )
            is AccountingPeriodResolution.Success -> observeWindow(request, resolution.window)
        }
    }

    /**
     * Combines the window's query state with the shared read state. combine only emits once both
     * sides have emitted a value. mapLatest cancels an unfinished projection when either input
     * changes. Each result is either a terminal load or a projection, which flatMapLatest expands
     * with recent-operation context.
     */
    private fun observeWindow(
        request: AccountingDashboardRequest,
        window: AccountingPeriodWindow,
    ): Flow<AccountingDashboardLoad> {
        return combine(
            queries.observe(window.interval)
                .map<EntityMappingResult<AccountingDashboardQuerySnapshot>, AccountingDashboardQueryState> { result ->
                    AccountingDashboardQueryState.Result(result)
                }
                .catch { exception ->
                    if (exception is CancellationException) throw exception
                    emit(
                        AccountingDashboardQueryState.DatabaseReadFailed(
                            AccountingDatabaseReadException(exception),
                        ),
                    )
                }
                .onStart { emit(AccountingDashboardQueryState.Loading) },
            sharedReadPresenter.accountingDashboardSharedReadState,
        ) { query, shared ->
            AccountingDashboardProjectionInput(query, shared)
        }.mapLatest { input ->
            when (val query = input.query) {
                AccountingDashboardQueryState.Loading -> AccountingDashboardProjectionLoad.Terminal(
                    AccountingDashboardLoad.Loading(
                        selection = request.selection,
                        window = window,
                    ),
                )
                is AccountingDashboardQueryState.DatabaseReadFailed -> AccountingDashboardProjectionLoad.Terminal(
                    AccountingDashboardLoad.Failed(
                        selection = request.selection,
                        window = window,
                        failure = AccountingDashboardReadFailure.DatabaseRead,
                        projectedPrevious = null,
                        cause = query.cause,
                    ),
                )
                is AccountingDashboardQueryState.Result -> when (val mapped = query.result) {
                    is EntityMappingResult.Failure -> AccountingDashboardProjectionLoad.Terminal(
                        AccountingDashboardLoad.Failed(
                            selection = request.selection,
                            window = window,
                            failure = AccountingDashboardReadFailure.InvalidStoredData(mapped.error),
                            projectedPrevious = null,
                        ),
                    )
                    is EntityMappingResult.Success -> {
                        // When both shared reads failed, the ledger failure is the one reported.
                        val sharedFailure = input.shared.ledger.failureOrNull ?: input.shared.expenses.failureOrNull
                        val ledger = input.shared.ledger.valueOrNull
                        val expenses = input.shared.expenses.valueOrNull
                        // Projection needs both values. If one is missing, the result is Loading
                        // when nothing failed and a shared failure otherwise. A failed read that
                        // still holds a previous value does not stop here; it is projected below
                        // with its failure attached.
                        if (ledger == null || expenses == null) {
                            AccountingDashboardProjectionLoad.Terminal(
                                if (sharedFailure == null) {
                                    AccountingDashboardLoad.Loading(
                                        selection = request.selection,
                                        window = window,
                                    )
                                } else {
                                    AccountingDashboardLoad.Failed(
                                        selection = request.selection,
                                        window = window,
                                        failure = AccountingDashboardReadFailure.Shared(sharedFailure),
                                        projectedPrevious = null,
                                    )
                                },
                            )
                        } else {
                            // Runs off the collecting dispatcher. If mapLatest cancels this block,
                            // the projection's cancellation checkpoints end the superseded sort
                            // early.
                            val built = withContext(computationDispatcher) {
                                projectDashboard(
                                    window = window,
                                    ledger = ledger,
                                    expenses = expenses,
                                    snapshot = mapped.value,
                                    request = request,
                                )
                            }
                            when (built) {
                                is AccountingDashboardBuildResult.Failure -> AccountingDashboardProjectionLoad.Terminal(
                                    AccountingDashboardLoad.Failed(
                                        selection = request.selection,
                                        window = window,
                                        failure = AccountingDashboardReadFailure.Projection(built.reason),
                                        projectedPrevious = null,
                                    ),
                                )
                                is AccountingDashboardBuildResult.Success -> AccountingDashboardProjectionLoad.Projected(
                                    selection = request.selection,
                                    window = window,
                                    projection = built.projection,
                                    sharedFailure = sharedFailure,
                                    isRefreshing = input.shared.ledger.isRefreshing ||
                                        input.shared.expenses.isRefreshing,
                                )
                            }
                        }
                    }
                }
            }
        }.flatMapLatest(::observeRecentContext)
    }

    /**
     * Terminal loads pass through unchanged. A projection first emits Refreshing with content that
     * has no client, appointment or package context, so the figures show right away. Each context
     * snapshot for its recent operations then replaces that through recentContextLoad.
     * flatMapLatest upstream drops this subscription when a newer projection arrives.
     */
    internal fun observeRecentContext(
        projection: AccountingDashboardProjectionLoad,
    ): Flow<AccountingDashboardLoad> {
        return when (projection) {
            is AccountingDashboardProjectionLoad.Terminal -> flowOf(projection.load)
            is AccountingDashboardProjectionLoad.Projected ->
                recentContextSource.observe(
                    AccountingRecentOperationContextRequest.from(projection.projection.recentOperations),
                ).mapLatest { context ->
                    recentContextLoad(projection, context)
                }.catch { exception ->
                    if (exception is CancellationException) throw exception
                    // A failed context read still hands the projected figures, without context, to
                    // the reducer as previous content.
                    emit(
                        AccountingDashboardLoad.Failed(
                            selection = projection.selection,
                            window = projection.window,
                            failure = AccountingDashboardReadFailure.DatabaseRead,
                            projectedPrevious = projection.contentWith(AccountingRecentOperationContextSnapshot.EMPTY),
                            cause = AccountingRecentOperationContextReadException(exception),
                        ),
                    )
                }.onStart {
                    emit(
                        AccountingDashboardLoad.Refreshing(
                            projection.contentWith(AccountingRecentOperationContextSnapshot.EMPTY),
                        ),
                    )
                }
        }
    }

    /**
     * With no shared failure, the content is Refreshing while either shared read is still
     * refreshing and Ready otherwise. With a shared failure, it is Failed with the content
     * attached, so the figures stay visible next to the error.
     */
    internal fun AccountingDashboardProjectionLoad.Projected.toDashboardLoad(
        context: AccountingRecentOperationContextSnapshot,
    ): AccountingDashboardLoad {
        val content = contentWith(context)
        return when (val failure = sharedFailure) {
            null -> if (isRefreshing) {
                AccountingDashboardLoad.Refreshing(content)
            } else {
                AccountingDashboardLoad.Ready(content)
            }
            else -> AccountingDashboardLoad.Failed(
                selection = selection,
                window = window,
                failure = AccountingDashboardReadFailure.Shared(failure),
                projectedPrevious = content,
            )
        }
    }

    /** Joins each recent operation with its client, appointment and package from [context]. */
    private fun AccountingDashboardProjectionLoad.Projected.contentWith(
        context: AccountingRecentOperationContextSnapshot,
    ): AccountingDashboardContent {
        // A lookup misses and gives null when the context lacks that id. Entries without an
        // appointment or package id skip that lookup, and expense items take no context.
        val recentOperations = projection.recentOperations.map { item ->
            when (item) {
                is AccountingOperationItem.Ledger -> AccountingRecentOperationContent.Ledger(
                    item = item.item,
                    client = context.clientsById[item.item.primaryEntry.clientId],
                    appointment = item.item.primaryEntry.appointmentId?.let { id ->
                        context.appointmentsById[id]
                    },
                    clientPackage = item.item.primaryEntry.packageId?.let { id ->
                        context.packagesById[id]
                    },
                )
                is AccountingOperationItem.Expense -> AccountingRecentOperationContent.Expense(item.item)
            }
        }
        // The projection is passed on unchanged; only the recent operations are replaced by their
        // joined form.
        return AccountingDashboardContent.create(
            projection = projection,
            recentOperations = recentOperations,
        )
    }

    /**
     * A failed load is logged only when its description differs from the last one logged. Ready
     * clears the record, so the same failure coming back after a success is logged again. Loading
     * and Refreshing leave the record as it is, so a failure that repeats across a reload with no
     * Ready in between is not logged twice.
     */
    internal fun reduceAndReport(
        previous: AccountingDashboardUiState,
        load: AccountingDashboardLoad,
    ): AccountingDashboardUiState {
        when (load) {
            is AccountingDashboardLoad.Failed -> {
                val reportedFailure = load.failure.logDescription(load.cause)
                if (reportedFailure != lastReportedFailure) {
                    logger.warn(LOG_TAG, "Accounting dashboard read failed: $reportedFailure")
                    lastReportedFailure = reportedFailure
                }
            }
            is AccountingDashboardLoad.Ready -> lastReportedFailure = null
            is AccountingDashboardLoad.Loading,
            is AccountingDashboardLoad.Refreshing -> Unit
        }
        return reduceDashboardState(previous, load)
    }

    /**
     * Must stay below selection, presentationContext and retryGeneration, because property
     * initializers run in declaration order and state below reads this property.
     * distinctUntilChanged drops a rebuilt request that equals the previous one.
     */
    private val requests = combine(
        selection,
        presentationContext,
        retryGeneration,
    ) { current, context, generation ->
        current.buildDashboardRequest(context, generation)
    }.distinctUntilChanged()

    /**
     * flatMapLatest abandons the loads of an older request as soon as a new request arrives.
     * runningFold emits its seed first and then hands each load, together with the previous UI
     * state, to reduceAndReport. That way content for the same window survives a change of
     * request. stateIn uses the same seed so the value before collection matches the fold's first
     * value.
     */
    val state: StateFlow<AccountingDashboardUiState> = requests
        .flatMapLatest(::observeRequest)
        .runningFold(
            AccountingDashboardUiState.Loading(
                AccountingDashboardSelection(
                    period = initialSelection.period,
                    anchorDate = initialSelection.anchorDate,
                ),
            ),
            ::reduceAndReport,
        )
        .stateIn(
            coroutineScope,
            sharingStarted,
            AccountingDashboardUiState.Loading(
                AccountingDashboardSelection(
                    period = initialSelection.period,
                    anchorDate = initialSelection.anchorDate,
                ),
            ),
        )

    private companion object {
        // How long WhileSubscribed keeps upstream collection alive after the last subscriber
        // leaves, so a brief unsubscription does not restart the queries.
        private const val CONFIGURATION_CHANGE_GRACE_MILLIS: Long = 5_000L
        private const val LOG_TAG: String = "AccountingDashboard"
    }
}
