/*
 * Names the overlay open over the dashboard. NONE means no overlay is open.
 */
package app.velvitix.feature.accounting.ui

enum class AccountingDashboardOverlay { NONE, PERIOD_DATE_PICKER, PERIOD_MENU }
