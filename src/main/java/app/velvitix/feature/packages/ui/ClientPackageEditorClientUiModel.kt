package app.velvitix.feature.packages.ui

import java.util.UUID

/** The client a package is sold to, as the editor shows it. */
data class ClientPackageEditorClientUiModel(
    val id: UUID,
    val name: String,
)
