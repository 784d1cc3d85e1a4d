/*
 * Serializable carrier for a session revision: instance id as text plus generation.
 */
package app.velvitix.core.auth.session

import kotlinx.serialization.Serializable

@Serializable
internal data class RevisionDto(
  val sessionInstanceId: String,
  val generation: Long,
)
