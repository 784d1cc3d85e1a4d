/*
 * Sorts services by title with a locale-aware natural comparator, then by creation time, then by
 * the id's string form, so equal titles still get a fixed order.
 */
package app.velvitix.feature.services.ui

import app.velvitix.core.common.text.LocalizedNaturalTextComparator
import app.velvitix.core.domain.model.Service
import java.util.Locale

internal object ServiceCatalogOrdering {
    fun sorted(
        services: List<Service>,
        locale: Locale = Locale.forLanguageTag("ru-RU"),
        cancellationCheckpoint: () -> Unit = {},
    ): List<Service> {
        val titleComparator = LocalizedNaturalTextComparator(
            locale = locale,
            cancellationCheckpoint = cancellationCheckpoint,
        )
        return services.sortedWith(
            Comparator { first, second ->
                cancellationCheckpoint()
                val byTitle = titleComparator.compare(first.title, second.title)
                if (byTitle != 0) return@Comparator byTitle
                val byCreatedAt = first.createdAt.compareTo(second.createdAt)
                if (byCreatedAt != 0) return@Comparator byCreatedAt
                first.id.toString().compareTo(second.id.toString())
            },
        )
    }
}
