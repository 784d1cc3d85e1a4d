/*
 * Exception that carries the entity mapping error raised while loading the planning graph.
 */
package app.velvitix.core.sync.planning

import app.velvitix.core.data.mapper.EntityMappingError

class SyncPlanningGraphLoadException(val error: EntityMappingError) :
    Exception("Sync planning graph load failed")
