package app.velvitix.feature.accounting.ui

import androidx.compose.ui.graphics.Color

/**
 * testTag lets UI tests find each metric.
 */
internal data class AccountingMetricUiModel(
    val title: String,
    val value: String,
    val iconRes: Int,
    val tint: Color,
    val testTag: String,
)
