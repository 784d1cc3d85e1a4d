package app.velvitix.core.auth.session

import kotlinx.serialization.Serializable

/**
 * When decoding, the first three fields are required and a missing one throws, while the four
 * nullable fields fall back to null if absent.
 */
@Serializable
internal data class VaultEnvelopeDto(
    val formatVersion: Int,
    val installationId: String,
    val hasAccountAssociation: Boolean,
    val requiresLogin: RequiresLoginDto? = null,
    val activeSessionBlob: String? = null,
    val pendingRegistrationBlob: String? = null,
    val refreshUncertainty: RevisionDto? = null,
)
