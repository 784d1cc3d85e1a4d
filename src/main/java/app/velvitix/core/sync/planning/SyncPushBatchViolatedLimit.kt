/*
 * Names which selection limit a candidate batch exceeded; one candidate can exceed several.
 */
package app.velvitix.core.sync.planning

enum class SyncPushBatchViolatedLimit {
    CHANGE_COUNT,
    RAW_BODY_BYTES,
    BACKEND_CANONICAL_BYTES,
}
