/*
 * Serializable value whose reason is optional and defaults to null.
 */
package app.velvitix.core.auth.session

import kotlinx.serialization.Serializable

@Serializable
internal data class RequiresLoginDto(val reason: String? = null)
