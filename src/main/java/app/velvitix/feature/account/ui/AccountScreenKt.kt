package app.velvitix.feature.account.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Start inset of the dividers between icon rows.
private val ACCOUNT_ICON_ROW_DIVIDER_INSET: Dp = 52.dp

// Maximum width of the account content.
private val ACCOUNT_MAX_WIDTH: Dp = 840.dp
