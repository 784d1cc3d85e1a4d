/*
 * Keeps composable lambdas as top-level values, so each caller shares one instance of each. Two of
 * them are lazy list items that show a loading card with a localized caption. One renders the
 * retry label inside a row. One draws a white add icon with no content description, which marks
 * the icon as decorative.
 */
package app.velvitix.feature.today.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.velvitix.R

internal val loadingAppointmentsItem: @Composable (LazyItemScope.() -> Unit) = {
    TodayLoadingCard(stringResource(R.string.today_loading_appointments))
}

internal val loadingScheduleItem: @Composable (LazyItemScope.() -> Unit) = {
    TodayLoadingCard(stringResource(R.string.today_loading_schedule))
}

internal val outlinedRetryActionLabel: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.today_retry_action))
}

internal val addIcon: @Composable (() -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.ic_add),
        contentDescription = null,
        modifier = Modifier.padding(3.dp),
        tint = Color.White,
    )
}
