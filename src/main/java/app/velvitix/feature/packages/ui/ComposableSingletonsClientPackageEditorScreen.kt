/*
 * Supplies fixed items for the client package editor form: three section labels drawn with the
 * shared design-system form label, and a row shown while a save is in progress. Each must be
 * emitted from a lazy list item because of its LazyItemScope receiver, which none of them reads.
 */
package app.velvitix.feature.packages.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormSectionLabel
import app.velvitix.core.designsystem.VelvitixSpacing

@Composable
public fun LazyItemScope.PackageEditorClientSectionLabel() {
  VelvitixFormSectionLabel(text = stringResource(id = R.string.package_editor_client_section))
}

@Composable
public fun LazyItemScope.PackageEditorPackageSectionLabel() {
  VelvitixFormSectionLabel(text = stringResource(id = R.string.package_editor_package_section))
}

@Composable
public fun LazyItemScope.PackageEditorDatesSectionLabel() {
  VelvitixFormSectionLabel(text = stringResource(id = R.string.package_editor_dates_section))
}

@Composable
public fun LazyItemScope.PackageEditorSavingRow() {
  Row(
      modifier =
          Modifier
              .fillMaxWidth()
              .padding(VelvitixSpacing.large)
              .semantics { liveRegion = LiveRegionMode.Polite },
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
  ) {
    // No progress value is passed, so the indicator spins indeterminately. The 20 dp size with a 2
    // dp stroke keeps it close to the height of the text beside it.
    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    Text(
        text = stringResource(id = R.string.package_editor_saving),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
