/*
 * Button labels for the package editor's date confirm and cancel actions; each needs a RowScope
 * caller and reads its text from string resources.
 */
package app.velvitix.feature.packages.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.velvitix.R

@Composable
public fun RowScope.PackageEditorDateConfirmAction() {
  Text(text = stringResource(id = R.string.package_editor_date_confirm))
}

@Composable
public fun RowScope.PackageEditorCancelAction() {
  Text(text = stringResource(id = R.string.package_editor_cancel_action))
}
