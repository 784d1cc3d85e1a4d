/*
 * Carries a mapping failure as an exception without capturing a stack trace.
 */
package app.velvitix.core.backup.export

import app.velvitix.core.data.mapper.EntityMappingResult

internal class EntityMappingAbort(
    val failure: EntityMappingResult.Failure,
) : RuntimeException(null, null, false, false)
