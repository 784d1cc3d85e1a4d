/*
 * Lists the four bottom tabs, each a root route with its label, icon and test tag. From them it
 * derives the set of routes that the navigator treats as top-level. The file-level JVM name fixes
 * the generated class name for Java callers.
 */
@file:JvmName("VelvitixRouteKt")

package app.velvitix.app.navigation

import androidx.navigation3.runtime.NavKey

import app.velvitix.R

/**
 * Order of this list is kept. Routes should be unique, since VelvitixRootRoutes collapses
 * duplicates.
 */
internal val VelvitixRootDestinations = listOf(
    VelvitixRootDestination(
        route = TodayRoute,
        labelRes = R.string.tab_today,
        iconRes = R.drawable.ic_tab_today,
        testTag = "root-tab-today",
    ),
    VelvitixRootDestination(
        route = CalendarRoute,
        labelRes = R.string.tab_calendar,
        iconRes = R.drawable.ic_tab_calendar,
        testTag = "root-tab-calendar",
    ),
    VelvitixRootDestination(
        route = ClientsRoute,
        labelRes = R.string.tab_clients,
        iconRes = R.drawable.ic_tab_clients,
        testTag = "root-tab-clients",
    ),
    VelvitixRootDestination(
        route = AccountingRoute,
        labelRes = R.string.tab_accounting,
        iconRes = R.drawable.ic_tab_accounting,
        testTag = "root-tab-accounting",
    ),
)

/**
 * mapTo into a LinkedHashSet keeps first-seen order, so a repeated route appears once here while
 * still showing twice in the list.
 */
internal val VelvitixRootRoutes: Set<NavKey> = VelvitixRootDestinations
    .mapTo(mutableSetOf<NavKey>()) { destination -> destination.route }
