/*
 * Holds either a mapped value or an EntityMappingError.
 */
package app.velvitix.core.data.mapper

sealed interface EntityMappingResult<out T> {
    data class Success<T>(val value: T) : EntityMappingResult<T>
    /**
     * Typed Nothing, so one Failure fits any result type.
     */
    data class Failure(val error: EntityMappingError) : EntityMappingResult<Nothing>
}
