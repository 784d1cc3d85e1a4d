/*
 * Holds ready-made composable lambdas for the client detail list, each drawing a section heading
 * or an empty-history message from a string resource. Every lambda has a LazyItemScope receiver,
 * so it fits as the content of a lazy list item. Because each one is a val of a singleton object,
 * every caller gets the same instance.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.velvitix.R

internal object ComposableSingletons_ClientDetailSectionsKt {
  /**
   * The text is looked up with stringResource during composition, so it follows the current locale
   * and configuration.
   */
  internal val lambda_quick_actions_header_1: @Composable LazyItemScope.() -> Unit = {
    ClientDetailSectionHeader(stringResource(R.string.client_detail_quick_actions))
  }

  internal val lambda_note_label_header_2: @Composable LazyItemScope.() -> Unit = {
    ClientDetailSectionHeader(stringResource(R.string.client_detail_note_label))
  }

  internal val lambda_appointments_header_3: @Composable LazyItemScope.() -> Unit = {
    ClientDetailSectionHeader(stringResource(R.string.client_detail_history_appointments))
  }

  /**
   * Appointments, ledger and packages each get a header lambda followed by an empty-history
   * lambda, and all three pairs are built the same way.
   */
  internal val lambda_empty_appointments_4: @Composable LazyItemScope.() -> Unit = {
    ClientDetailEmptyHistory(stringResource(R.string.client_detail_empty_appointments))
  }

  internal val lambda_ledger_header_5: @Composable LazyItemScope.() -> Unit = {
    ClientDetailSectionHeader(stringResource(R.string.client_detail_history_ledger))
  }

  internal val lambda_empty_ledger_6: @Composable LazyItemScope.() -> Unit = {
    ClientDetailEmptyHistory(stringResource(R.string.client_detail_empty_ledger))
  }

  internal val lambda_packages_header_7: @Composable LazyItemScope.() -> Unit = {
    ClientDetailSectionHeader(stringResource(R.string.client_detail_history_packages))
  }

  internal val lambda_empty_packages_8: @Composable LazyItemScope.() -> Unit = {
    ClientDetailEmptyHistory(stringResource(R.string.client_detail_empty_packages))
  }
}
