/*
 * Turns each mapping error into one key=value log line, naming the entity type or the enum field
 * with an unknown raw value.
 */
package app.velvitix.core.data.mapper

fun EntityMappingError.logDescription(): String = when (this) {
    is EntityMappingError.InvalidModel -> "error=InvalidModel entity=${modelType.name}"
    is EntityMappingError.UnrepresentableInstant -> "error=UnrepresentableInstant entity=${modelType.name}"
    is EntityMappingError.UnknownRawValue -> "error=UnknownRawValue field=${field.name}"
}
