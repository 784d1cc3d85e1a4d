/*
 * Supplies fixed parts of the client package detail screen: a heading over the usages list, an
 * empty-state card shown in place of usages, and labels for the refresh and retry actions. All
 * texts come from string resources, and the scope receivers only restrict call sites and hold no
 * state.
 */
package app.velvitix.feature.packages.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

@Composable
public fun LazyItemScope.PackageDetailUsagesTitle() {
  // It is marked as a heading for accessibility navigation and has no padding, so its spacing
  // depends on the surrounding list.
  Text(
      text = stringResource(id = R.string.package_detail_usages),
      modifier = Modifier.semantics { heading() },
      style = MaterialTheme.typography.labelLarge,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}

@Composable
public fun LazyItemScope.PackageDetailNoUsagesSurface() {
  Surface(
      shape = RoundedCornerShape(20.dp),
      color = MaterialTheme.colorScheme.surface,
  ) {
    // The padded Column keeps the title and message inside the 20 dp rounded card and separates
    // them by the small spacing step.
    Column(
        modifier = Modifier.padding(VelvitixSpacing.large),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
      Text(text = stringResource(id = R.string.package_detail_no_usages_title), fontWeight = FontWeight.SemiBold)
      // The message uses the muted onSurfaceVariant color so it reads as secondary to the semibold
      // title above it.
      Text(
          text = stringResource(id = R.string.package_detail_no_usages_message),
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}

@Composable
public fun RowScope.PackageDetailRefreshAction() {
  Text(text = stringResource(id = R.string.package_detail_refresh_action))
}

@Composable
public fun RowScope.PackageDetailRetryAction() {
  Text(text = stringResource(id = R.string.package_detail_retry))
}
