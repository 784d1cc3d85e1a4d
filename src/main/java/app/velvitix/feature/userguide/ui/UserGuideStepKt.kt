package app.velvitix.feature.userguide.ui

import app.velvitix.R

/**
 * Exposes the filled check-circle drawable id as a package-wide constant.
 */
internal val USER_GUIDE_OUTCOME_ICON = R.drawable.ic_check_circle_filled
