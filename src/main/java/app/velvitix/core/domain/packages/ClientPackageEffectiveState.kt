/*
 * Effective states that ClientPackageUsageIndex derives for a client package.
 */
package app.velvitix.core.domain.packages

enum class ClientPackageEffectiveState {
    ACTIVE,
    USED_UP,
    EXPIRED,
    CANCELLED,
}
