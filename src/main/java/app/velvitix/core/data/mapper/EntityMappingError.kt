/*
 * A closed set of reasons a stored entity fails to map to a domain model, each carrying the enum
 * field or model type involved.
 */
package app.velvitix.core.data.mapper

/** Ошибки отображения сохранённых сущностей в доменные модели. */
sealed interface EntityMappingError {
    data class UnknownRawValue(
        val field: PersistedEnumField,
    ) : EntityMappingError

    data class InvalidModel(
        val modelType: PersistedModelType,
    ) : EntityMappingError

    data class UnrepresentableInstant(
        val modelType: PersistedModelType,
    ) : EntityMappingError
}
