/*
 * Models the catalog's data: still loading, a failed database read, or a mapping result that holds
 * the service list.
 */
package app.velvitix.feature.services.ui

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.Service

internal sealed interface ServiceCatalogSource {
    data object Loading : ServiceCatalogSource
    data object DatabaseReadFailed : ServiceCatalogSource
    data class Result(
        val value: EntityMappingResult<List<Service>>,
    ) : ServiceCatalogSource
}
