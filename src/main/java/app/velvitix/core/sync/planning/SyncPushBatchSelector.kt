/*
 * Packs whole transport closures, in plan order, into a single push request until the next closure
 * would break the change-count, raw-body byte or backend canonical byte limit. Each change is
 * measured once in two ways: as the sent canonical JSON, and as the backend would re-encode it
 * with account, device and a widest cursor. Request size is then the envelope plus the elements
 * plus the commas between them. After selection the whole request is encoded and recounted to
 * confirm the running sums.
 */
package app.velvitix.core.sync.planning

import app.velvitix.core.sync.wire.SyncCanonicalJson
import app.velvitix.core.sync.wire.SyncPushChange
import app.velvitix.core.sync.wire.SyncPushRequest
import app.velvitix.core.sync.wire.SyncWireCodec
import app.velvitix.core.sync.wire.SyncWireOperationRules
import app.velvitix.core.sync.wire.SyncWireRecordCodec

import java.util.UUID

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

object SyncPushBatchSelector {
    /**
     * Returns null for a plan with no closures; otherwise returns a non-empty prefix of the plan's
     * closures. Throws on invalid limits, an empty closure, a first closure that alone breaks a
     * limit, or a byte-accounting mismatch.
     */
    fun selectBatch(
        plan: SyncValidationUnitPlan,
        accountId: UUID,
        deviceId: UUID,
        baseCursor: String,
        idempotencyKey: UUID,
        limits: SyncPushBatchSelectionLimits = SyncPushBatchSelectionLimits.PRODUCTION
    ): SyncSelectedPushBatch? {
        validate(limits)
        // Checked before any encoding, so an empty plan costs nothing and never yields an empty
        // request.
        if (plan.closures.isEmpty()) return null

        // Measured with an empty changes array, so the brackets are already counted and only
        // elements and separators are added later.
        val rawEnvelopeBytes = rawRequestEnvelopeByteCount(idempotencyKey, baseCursor)
        val backendCounter = BackendCanonicalByteCounter(accountId, deviceId)
        val selectedClosures = mutableListOf<SyncTransportClosure>()
        val selectedChanges = mutableListOf<SyncPushChange>()
        var rawChangeBytes = 0L
        var backendChangeBytes = 0L

        for (closure in plan.closures) {
            // An empty closure would add zero bytes and no progress, so it is rejected outright.
            if (closure.changes.isEmpty()) {
                throw SyncPushBatchSelectionException.EmptyClosure()
            }
            val closureChanges = closure.changes.map { it.change }
            // encodedChangeBytes also validates each change's operation against its record, so
            // invalid changes fail here before any batch is built.
            val closureRawBytes = closureChanges.sumOf { encodedChangeBytes(it).toLong() }
            val closureBackendBytes = closureChanges.sumOf { backendCounter.changeByteCount(it).toLong() }
            val candidateChangeCount = selectedChanges.size + closureChanges.size
            val candidateRawChangeBytes = rawChangeBytes + closureRawBytes
            // With a 60-byte envelope and changes of 100 and 120 bytes, the result is 60 + 220 + 1
            // comma = 281.
            val candidateRawBytes = requestByteCount(rawEnvelopeBytes, candidateRawChangeBytes, candidateChangeCount)
            val candidateBackendBytes = requestByteCount(
                backendCounter.emptyEnvelopeByteCount,
                backendChangeBytes + closureBackendBytes,
                candidateChangeCount
            )
            val violations = violatedLimits(candidateChangeCount, candidateRawBytes, candidateBackendBytes, limits)
            // The closure fits, so its changes are kept together and the running byte sums
            // advance.
            if (violations.isEmpty()) {
                selectedClosures += closure
                selectedChanges += closureChanges
                rawChangeBytes = candidateRawChangeBytes
                backendChangeBytes += closureBackendBytes
                continue
            }
            // A first closure that cannot fit even alone can never be sent, so it throws with the
            // sizes; otherwise selection stops here and later closures are not tried, even smaller
            // ones, keeping plan order.
            if (selectedClosures.isEmpty()) {
                throw SyncPushBatchSelectionException.OversizedClosure(
                    closure.id,
                    violations,
                    candidateChangeCount,
                    candidateRawBytes,
                    candidateBackendBytes
                )
            }
            break
        }

        val request = SyncPushRequest(idempotencyKey, baseCursor, selectedChanges)
        val encoded = SyncWireCodec.encodePushRequest(request)
        val expectedRawBodyByteCount = requestByteCount(rawEnvelopeBytes, rawChangeBytes, selectedChanges.size)
        val backendCanonicalByteCount = backendCounter.requestByteCount(selectedChanges)
        val expectedBackendCanonicalByteCount = requestByteCount(
            backendCounter.emptyEnvelopeByteCount,
            backendChangeBytes,
            selectedChanges.size
        )
        // The fresh encoding and the full backend recount must equal the incremental arithmetic; a
        // difference means an element encodes differently inside the array than alone.
        if (encoded.size.toLong() != expectedRawBodyByteCount ||
            backendCanonicalByteCount != expectedBackendCanonicalByteCount
        ) {
            throw SyncPushBatchSelectionException.ByteAccountingMismatch()
        }
        return SyncSelectedPushBatch(
            closures = selectedClosures,
            request = request,
            canonicalRequestBody = encoded,
            backendCanonicalByteUpperBound = backendCanonicalByteCount
        )
    }

    /**
     * Computes the backend bound for an already built request without selecting anything.
     */
    fun backendCanonicalByteCount(
        request: SyncPushRequest,
        accountId: UUID,
        deviceId: UUID
    ): Long = BackendCanonicalByteCounter(accountId, deviceId).requestByteCount(request.changes)

    private fun validate(limits: SyncPushBatchSelectionLimits) {
        val maximum = SyncPushBatchSelectionLimits.PRODUCTION
        // Each limit must lie between 1 and the production value, so callers can only tighten the
        // limits, never loosen them.
        if (limits.maximumChangeCount !in 1..maximum.maximumChangeCount ||
            limits.maximumRawBodyByteCount !in 1..maximum.maximumRawBodyByteCount ||
            limits.maximumBackendCanonicalByteCount !in 1..maximum.maximumBackendCanonicalByteCount
        ) {
            throw SyncPushBatchSelectionException.InvalidLimits()
        }
    }

    /**
     * Adds one comma per gap between elements; zero elements gives the envelope alone, one element
     * adds no comma.
     */
    private fun requestByteCount(
        emptyEnvelopeByteCount: Long,
        encodedElementByteCount: Long,
        elementCount: Int
    ): Long = emptyEnvelopeByteCount + encodedElementByteCount + maxOf(0, elementCount - 1)

    private fun violatedLimits(
        changeCount: Int,
        rawBodyByteCount: Long,
        backendCanonicalByteCount: Long,
        limits: SyncPushBatchSelectionLimits
    ): List<SyncPushBatchViolatedLimit> = buildList {
        // All exceeded limits are collected, not just the first, so an oversized closure reports
        // every cause.
        if (changeCount > limits.maximumChangeCount) add(SyncPushBatchViolatedLimit.CHANGE_COUNT)
        if (rawBodyByteCount > limits.maximumRawBodyByteCount) add(SyncPushBatchViolatedLimit.RAW_BODY_BYTES)
        if (backendCanonicalByteCount > limits.maximumBackendCanonicalByteCount) {
            add(SyncPushBatchViolatedLimit.BACKEND_CANONICAL_BYTES)
        }
    }

    private fun rawRequestEnvelopeByteCount(idempotencyKey: UUID, baseCursor: String): Long {
        val envelope = buildJsonObject {
            put("baseCursor", JsonPrimitive(baseCursor))
            put("changes", buildJsonArray { })
            put("idempotencyKey", JsonPrimitive(idempotencyKey.toString()))
        }
        return SyncCanonicalJson.encodeToBytes(envelope).size.toLong()
    }

    private fun encodedChangeBytes(change: SyncPushChange): Int {
        // Validation runs before encoding, so a mismatched operation and record fails before it is
        // sized.
        SyncWireOperationRules.validate(change.op, change.record, "selector")
        return SyncCanonicalJson.encodeToBytes(encodeChangeElement(change)).size
    }

    private fun encodeChangeElement(change: SyncPushChange): JsonObject = buildJsonObject {
        put("entityType", JsonPrimitive(change.entityType.rawValue))
        put("op", JsonPrimitive(change.op.rawValue))
        put("record", SyncWireRecordCodec.encodeValidated(change.record, "selector.record"))
    }

    /**
     * Sizes the request as the backend's envelope would hold it, with account and device ids, a
     * structured cursor and a version field, using ASCII-escaped canonical byte counts.
     */
    private class BackendCanonicalByteCounter(accountId: UUID, deviceId: UUID) {
        private val accountId = accountId.toString()
        private val deviceId = deviceId.toString()
        /**
         * Computed once per counter and reused for every candidate and for the final check.
         */
        val emptyEnvelopeByteCount: Long = emptyEnvelopeByteCount()

        fun changeByteCount(change: SyncPushChange): Int = PythonEnsureAsciiCanonicalByteCounter.byteCount(
            encodeChangeElement(change)
        )

        /**
         * Recounts every change from scratch, independently of the running sums, so it can
         * cross-check them.
         */
        fun requestByteCount(changes: List<SyncPushChange>): Long = emptyEnvelopeByteCount +
            changes.sumOf { changeByteCount(it).toLong() } +
            maxOf(0, changes.size - 1).toLong()

        private fun emptyEnvelopeByteCount(): Long {
            val envelope = buildJsonObject {
                put("accountId", JsonPrimitive(accountId))
                // Widest possible cursor, so the count is an upper bound.
                put("baseCursor", buildJsonObject {
                    put("epoch", JsonPrimitive(Long.MAX_VALUE))
                    put("seq", JsonPrimitive(Long.MAX_VALUE))
                })
                put("changes", buildJsonArray { })
                put("deviceId", JsonPrimitive(deviceId))
                put("version", JsonPrimitive(1))
            }
            return PythonEnsureAsciiCanonicalByteCounter.byteCount(envelope).toLong()
        }
    }
}
