/*
 * Holds one serializable lifecycle snapshot with a binding, identifiers, a phase, timestamps kept
 * as strings and a generation counter.
 */
package app.velvitix.core.auth.deletion

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, but the rest must be present or
 * kotlinx.serialization throws a missing-field error.
 */
@Serializable
internal data class LifecycleDto(
    val binding: BindingDto,
    val requestId: String? = null,
    val idempotencyKey: String,
    val localFate: String,
    val exportOpportunityReviewedAt: String,
    val exportCompletedAt: String? = null,
    val recoveryToken: String? = null,
    val expiresAt: String? = null,
    val phase: String,
    val authorizationMayHaveStartedAt: String? = null,
    val commitMayHaveStartedAt: String? = null,
    val updatedAt: String,
    val generation: Long
)
