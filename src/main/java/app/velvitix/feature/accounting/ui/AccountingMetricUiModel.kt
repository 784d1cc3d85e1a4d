package app.velvitix.feature.accounting.ui

import androidx.compose.ui.graphics.Color

/**
 * Private to this file; testTag lets UI tests find each metric.
 */
private data class AccountingMetricUiModel(
    val title: String,
    val value: String,
    val iconRes: Int,
    val tint: Color,
    val testTag: String,
)
