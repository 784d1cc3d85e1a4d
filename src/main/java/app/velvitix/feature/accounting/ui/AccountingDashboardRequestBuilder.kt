/*
 * Turns the saved period and anchor date plus the current zone and locale into a dashboard
 * request; the overlay is not carried over, and the given version becomes the retry generation.
 */
package app.velvitix.feature.accounting.ui

internal suspend fun AccountingDashboardSavedSnapshot.buildDashboardRequest(
    context: AccountingDashboardPresentationContext,
    version: Long,
): AccountingDashboardRequest =
    AccountingDashboardRequest(
        selection = AccountingDashboardSelection(period, anchorDate),
        zoneId = context.zoneId,
        locale = context.locale,
        retryGeneration = version,
    )
