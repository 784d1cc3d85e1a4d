package app.velvitix.feature.packages.ui

import java.time.LocalDate
import java.time.ZoneId

/** Time zone and current date used by the package editor. */
internal data class PackageEditorDateContext(
    val zoneId: ZoneId,
    val today: LocalDate,
)
