package app.velvitix.feature.today.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton

import java.time.Instant
import java.util.UUID

/**
 * Open appointments of earlier days, grouped by day, each with an inline complete. The list is
 * Today's own appointments state, so it reloads through the same retry.
 */
@Composable
internal fun PastOpenAppointmentsScreen(
    appointments: TodaySourceUiState<TodayAppointmentContent>,
    formatter: TodayFormatter,
    now: Instant,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onOpenAppointment: (UUID) -> Unit,
    onCompleteAppointment: (UUID) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .testTag("past-open-screen"),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = VelvitixSpacing.xSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VelvitixToolbarIconButton(
                iconRes = R.drawable.ic_back,
                contentDescription = stringResource(R.string.navigation_back_action),
                onClick = onBack,
            )
            Text(
                text = stringResource(R.string.today_unclosed_title),
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            Spacer(Modifier.size(48.dp))
        }
        val contentModifier = Modifier.padding(VelvitixSpacing.large)
        when (appointments) {
            TodaySourceUiState.Loading -> TodayLoadingCard(stringResource(R.string.today_loading_appointments), contentModifier)
            TodaySourceUiState.Failed -> TodayErrorCard(
                title = stringResource(R.string.today_appointments_error_title),
                message = stringResource(R.string.today_appointments_error_initial),
                retryDescription = stringResource(R.string.today_retry_appointments_description),
                onRetry = onRetry,
                modifier = contentModifier,
            )
            is TodaySourceUiState.Ready -> {
                val days = appointments.value.pastOpenDays
                if (days.isEmpty()) {
                    Column(
                        modifier = contentModifier.fillMaxWidth().testTag("past-open-empty"),
                        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(stringResource(R.string.today_unclosed_empty_title), style = MaterialTheme.typography.titleMedium)
                        Text(
                            stringResource(R.string.today_unclosed_empty_description),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(VelvitixSpacing.large),
                    ) {
                        if (appointments.hasRefreshFailure) {
                            item(key = "stale") {
                                TodayStaleRow(stringResource(R.string.today_retry_appointments_description), onRetry)
                            }
                        }
                        days.forEach { group ->
                            item(key = "day-${group.date.canonicalValue}") {
                                Text(
                                    text = formatter.fullDate(group.date),
                                    modifier = Modifier
                                        .padding(start = VelvitixSpacing.large, top = VelvitixSpacing.large, bottom = VelvitixSpacing.small)
                                        .semantics { heading() },
                                    style = MaterialTheme.typography.titleSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            val items = group.appointments
                            val row = PastOpenAppointmentsItemContent(
                                items = items,
                                state = appointments,
                                now = now,
                                group = group,
                                formatter = formatter,
                                onOpenAppointment = onOpenAppointment,
                                onCompleteAppointment = onCompleteAppointment,
                            )
                            items(
                                count = items.size,
                                key = PastOpenAppointmentsKeyLambda({ _, appointment -> appointment.id }, items),
                                contentType = PastOpenAppointmentsContentTypeLambda(items),
                            ) { index -> row.Content(this, index) }
                        }
                    }
                }
            }
        }
    }
}
