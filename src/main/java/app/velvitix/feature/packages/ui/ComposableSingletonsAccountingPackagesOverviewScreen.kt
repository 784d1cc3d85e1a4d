/*
 * Provides fixed pieces of the accounting packages overview screen: a section heading and a footer
 * emitted as lazy list items, a retry label for any row-scoped content slot, and a row that pairs
 * an add icon with its label. Every text comes from string resources, so it follows the device
 * locale. The LazyItemScope and RowScope receivers are never read; they only limit where each
 * function can be called. None of these pieces holds state or handles clicks, so any action
 * belongs to the caller.
 */
package app.velvitix.feature.packages.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

@Composable
public fun LazyItemScope.AccountingPackagesSectionTitle() {
  // Top padding is large and bottom padding is small, so the title sits farther from whatever
  // comes before it than from the packages it introduces. heading() lets screen readers jump to
  // it, and the test tag lets UI tests find it.
  Text(
      text = stringResource(id = R.string.accounting_packages_section_all),
      modifier =
          Modifier
              .padding(
                  start = VelvitixSpacing.xSmall,
                  top = VelvitixSpacing.large,
                  bottom = VelvitixSpacing.small,
              )
              .testTag("accounting-packages-section-title")
              .semantics { heading() },
      style = MaterialTheme.typography.titleSmall,
      fontWeight = FontWeight.SemiBold,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}

@Composable
public fun LazyItemScope.AccountingPackagesFooter() {
  Text(
      text = stringResource(id = R.string.accounting_packages_footer),
      modifier =
          Modifier
              .padding(
                  start = VelvitixSpacing.xSmall,
                  top = VelvitixSpacing.small,
                  end = VelvitixSpacing.xSmall,
              )
              .testTag("accounting-packages-footer"),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}

@Composable
public fun RowScope.AccountingPackagesRetryAction() {
  Text(text = stringResource(id = R.string.accounting_packages_retry_action))
}

@Composable
public fun AccountingPackagesAddRow() {
  Row(
      modifier = Modifier.padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium),
      horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // There is no content description because the icon is decorative and the text beside it
    // already names the action for screen readers.
    Icon(
        painter = painterResource(id = R.drawable.ic_add),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
    )
    Text(text = stringResource(id = R.string.accounting_packages_add_action), fontWeight = FontWeight.Medium)
  }
}
