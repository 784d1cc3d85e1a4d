/*
 * Three outcomes that AuthRefreshFailureClassifier sorts a failed refresh into.
 */
package app.velvitix.core.auth.session

enum class AuthRefreshFailure {
    NOT_DELIVERED,
    REJECTED,
    AMBIGUOUS
}
