package app.velvitix.feature.services.ui

import app.velvitix.core.domain.model.Service

/**
 * Maps a domain service to its list row, copying each field unchanged.
 */
private fun Service.toListItemUiModel(): ServiceListItemUiModel =
    ServiceListItemUiModel(
        id = id,
        title = title,
        defaultDurationMinutes = defaultDurationMinutes,
        defaultPriceMinor = defaultPriceMinor,
    )
