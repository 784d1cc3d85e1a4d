/*
 * Converts the sync protocol's JSON bodies into typed models and builds outgoing bodies from them.
 * Each decoder parses the text with SyncCanonicalJson and wraps it in a SyncWireObjectReader. It
 * then reads fields, calls finish() once every field has been read, and only then runs cross-field
 * checks such as pagination, operation rules or id agreement. Each encoder first checks batch
 * size, bounds, duplicates and order, then builds the body with buildJsonObject and serializes it
 * with SyncCanonicalJson.encodeToBytes. Every failure is a SyncWireException carrying a Reason and
 * a dotted path such as "pushRequest.changes[2].record".
 */
package app.velvitix.core.sync.wire

import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

object SyncWireCodec {

    /**
     * Декодирует страницу `pull` и применяет её pagination-контракт:
     * конечная страница несёт `syncCursor`, промежуточные — нет.
     */
    fun decodePullPage(body: String): SyncPullPage {
        // The root path passed here, such as "pullPage", prefixes every nested path reported from
        // this page.
        val object_ = reader(body, "pullPage")
        val page = SyncPullPage(
            changes = object_.array("changes").mapIndexed { index, value ->
                decodePullChange(value, "pullPage.changes[$index]")
            },
            nextContinuation = object_.nullableToken("nextContinuation"),
            hasMore = object_.boolean("hasMore"),
            syncCursor = object_.nullableToken("syncCursor"),
            serverTime = object_.instant("serverTime")
        )
        // finish() runs only after all field reads and before validatePagination, so a shape error
        // in the body is reported ahead of a pagination error.
        object_.finish()
        // With final = true, the last page must carry syncCursor. For example, hasMore=false with
        // nextContinuation=null and syncCursor=null fails with INVALID_PAGINATION at "pullPage".
        validatePagination(page.hasMore, page.nextContinuation, page.syncCursor, true, "pullPage")
        return page
    }

    /**
     * Декодирует страницу bootstrap: cursor и pagination контракта pull, но
     * collections по каждому типу сущности вместо журнала changes.
     */
    fun decodeBootstrapPage(body: String): SyncBootstrapPage {
        val object_ = reader(body, "bootstrapPage")
        val page = SyncBootstrapPage(
            entities = decodeEntityCollections(
                object_.requiredElement("entities"),
                "bootstrapPage.entities"
            ),
            nextContinuation = object_.nullableToken("nextContinuation"),
            hasMore = object_.boolean("hasMore"),
            syncCursor = object_.nullableToken("syncCursor"),
            serverTime = object_.instant("serverTime")
        )
        object_.finish()
        validatePagination(page.hasMore, page.nextContinuation, page.syncCursor, true, "bootstrapPage")
        return page
    }

    /**
     * A bare response body is passed straight to decodePushResponseObject as a JsonElement; that
     * helper builds its own reader, so the same code also decodes the nested response of a
     * receipt.
     */
    fun decodePushResponse(body: String): SyncPushResponse =
        decodePushResponseObject(SyncCanonicalJson.parse(body, "pushResponse"), "pushResponse")

    fun decodePushReceipt(body: String): SyncPushReceipt {
        val object_ = reader(body, "pushReceipt")
        val receipt = SyncPushReceipt(
            idempotencyKey = object_.uuid("idempotencyKey"),
            state = object_.enum("state", SyncPushReceiptState::fromRawValue),
            response = decodePushResponseObject(
                object_.requiredElement("response"),
                "pushReceipt.response"
            )
        )
        object_.finish()
        return receipt
    }

    /** Декодирует страницу открытых конфликтов; cursor на последней странице не требуется. */
    fun decodeConflictPage(body: String): SyncConflictPage {
        val object_ = reader(body, "conflictPage")
        val page = SyncConflictPage(
            conflicts = object_.array("conflicts").mapIndexed { index, value ->
                decodeOpenConflict(value, "conflictPage.conflicts[$index]")
            },
            nextContinuation = object_.nullableToken("nextContinuation"),
            hasMore = object_.boolean("hasMore"),
            serverTime = object_.instant("serverTime")
        )
        object_.finish()
        // Conflict pages have no syncCursor, so null is passed with final = false. A last page
        // then only needs nextContinuation to be absent.
        validatePagination(page.hasMore, page.nextContinuation, null, false, "conflictPage")
        return page
    }

    fun decodeUploadStatus(body: String): SyncUploadStatus {
        val object_ = reader(body, "uploadStatus")
        val sessionId = object_.uuid("sessionId")
        val purpose = object_.enum("purpose", SyncUploadPurpose::fromRawValue)
        // The state text picks the variant, and each branch reads only that variant's fields.
        // "open" delegates to decodeOpenUploadStatus, and any other unknown text fails as
        // INVALID_DISCRIMINATOR at "uploadStatus.state".
        val status = when (object_.requiredText("state")) {
            "open" -> decodeOpenUploadStatus(object_, sessionId, purpose)
            "completed" -> SyncUploadStatus.Completed(
                sessionId = sessionId,
                purpose = purpose,
                result = decodeUploadResult(
                    object_.requiredElement("result"),
                    "uploadStatus.result"
                ),
                terminalAt = object_.instant("terminalAt")
            )
            "expired" -> SyncUploadStatus.Expired(
                sessionId = sessionId,
                purpose = purpose,
                terminalAt = object_.instant("terminalAt")
            )
            "rejected" -> SyncUploadStatus.Rejected(
                sessionId = sessionId,
                purpose = purpose,
                errorCode = decodeUploadError(
                    object_.requiredElement("error"),
                    "uploadStatus.error"
                ),
                terminalAt = object_.instant("terminalAt")
            )
            "cancelled" -> SyncUploadStatus.Cancelled(
                sessionId = sessionId,
                purpose = purpose,
                terminalAt = object_.instant("terminalAt")
            )
            else -> throw SyncWireException(
                SyncWireException.Reason.INVALID_DISCRIMINATOR,
                "uploadStatus.state"
            )
        }
        // Runs after whichever branch read its fields, so it covers the fields of the chosen
        // variant as well as sessionId, purpose and state.
        object_.finish()
        return status
    }

    /** Декодирует конверт ошибки сервиса. */
    fun decodeErrorEnvelope(body: String): SyncErrorEnvelope {
        val object_ = reader(body, "errorEnvelope")
        // The inner error object gets its own reader and path. It is finished before the outer
        // envelope, so a problem inside it is reported at "errorEnvelope.error".
        val error = SyncWireObjectReader(object_.requiredElement("error"), "errorEnvelope.error")
        val envelope = SyncErrorEnvelope(
            code = error.requiredText("code"),
            message = error.requiredText("message"),
            details = error.optionalObject("details"),
            requestId = error.optionalText("requestId")
        )
        error.finish()
        object_.finish()
        return envelope
    }

    /**
     * Декодирует тело push-запроса: batch 1–500, дедупликация пары (тип, id)
     * и проверка операции через [SyncWireOperationRules], зеркально
     * [encodePushRequest].
     */
    fun decodePushRequest(body: String): SyncPushRequest {
        val root = reader(body, "pushRequest")
        val idempotencyKey = root.uuid("idempotencyKey")
        val baseCursor = root.opaqueToken("baseCursor")
        val changesValue = root.array("changes")
        // The batch must hold between 1 and SyncWireLimits.MAX_PUSH_CHANGES entries. An empty or
        // oversized array fails at the array's path rather than at any single entry.
        if (changesValue.isEmpty() || changesValue.size > SyncWireLimits.MAX_PUSH_CHANGES) {
            throw SyncWireException(
                SyncWireException.Reason.INVALID_BATCH,
                "pushRequest.changes"
            )
        }
        // Keys pair the entity type with the record id, so the same UUID may appear once for each
        // entity type but not twice under one type.
        val seen = HashSet<Pair<SyncEntityType, UUID>>(changesValue.size)
        val changes = changesValue.mapIndexed { index, value ->
            val path = "pushRequest.changes[$index]"
            val change = SyncWireObjectReader(value, path)
            // entityType is read before the record because SyncWireRecordCodec.decode needs the
            // type to choose how the record is decoded.
            val entityType = change.enum("entityType", SyncEntityType::fromRawValue)
            val op = change.enum("op", SyncWireOp::fromRawValue)
            val record = SyncWireRecordCodec.decode(
                entityType,
                change.requiredElement("record"),
                "$path.record"
            )
            change.finish()
            // The operation is checked against the decoded record only after the change object has
            // been finished.
            SyncWireOperationRules.validate(op, record, path)
            // HashSet.add returns false on a repeat, so the second occurrence fails. For example,
            // two changes of one type with the same id fail at "pushRequest.changes[1]".
            if (!seen.add(entityType to record.id)) {
                throw SyncWireException(SyncWireException.Reason.INVALID_BATCH, path)
            }
            SyncPushChange(entityType, op, record)
        }
        root.finish()
        return SyncPushRequest(idempotencyKey, baseCursor, changes)
    }

    /**
     * Кодирует тело push-запроса по тем же правилам, что [decodePushRequest]:
     * batch 1–500, дедуп пары (тип, id), проверка операции до кодирования.
     * Порядок `changes` сериализуется как есть.
     */
    fun encodePushRequest(request: SyncPushRequest): ByteArray {
        // Applies the same 1..MAX_PUSH_CHANGES bound as decodePushRequest, so an encoded request
        // can always be decoded back.
        if (request.changes.isEmpty() || request.changes.size > SyncWireLimits.MAX_PUSH_CHANGES) {
            throw SyncWireException(
                SyncWireException.Reason.INVALID_BATCH,
                "pushRequest.changes"
            )
        }
        // The base cursor is checked before any change is encoded, so an invalid token fails
        // before record validation work is done.
        SyncWireOpaqueToken.validate(request.baseCursor, "pushRequest.baseCursor")
        val seen = HashSet<Pair<SyncEntityType, UUID>>(request.changes.size)
        val changes = request.changes.mapIndexed { index, change ->
            val path = "pushRequest.changes[$index]"
            // The duplicate check runs before encodePushChange, so a repeated pair fails at its
            // own index without its record being encoded.
            if (!seen.add(change.entityType to change.record.id)) {
                throw SyncWireException(SyncWireException.Reason.INVALID_BATCH, path)
            }
            encodePushChange(change, path)
        }
        val body = buildJsonObject {
            // The UUID is written through SyncWireUuid.canonicalString so the key has a single
            // textual form.
            put("idempotencyKey", JsonPrimitive(SyncWireUuid.canonicalString(request.idempotencyKey)))
            put("baseCursor", JsonPrimitive(request.baseCursor))
            put("changes", buildJsonArray { changes.forEach { add(it) } })
        }
        return SyncCanonicalJson.encodeToBytes(body)
    }

    /** Кодирует тело создания upload-сессии после проверки границ. */
    fun encodeUploadCreateRequest(request: SyncUploadCreateRequest): ByteArray {
        SyncWireOpaqueToken.validate(request.baseCursor, "uploadCreate.baseCursor")
        // pageCount must lie in 1..MAX_UPLOAD_PAGE_COUNT; the recordCount checks below rely on it
        // being at least 1.
        if (request.pageCount !in 1..SyncWireLimits.MAX_UPLOAD_PAGE_COUNT) {
            throw SyncWireException(
                SyncWireException.Reason.VALUE_OUT_OF_BOUNDS,
                "uploadCreate.pageCount"
            )
        }
        if (request.recordCount !in 0..SyncWireLimits.MAX_UPLOAD_RECORD_COUNT) {
            throw SyncWireException(
                SyncWireException.Reason.VALUE_OUT_OF_BOUNDS,
                "uploadCreate.recordCount"
            )
        }
        // Every page must hold at least one record, except for a single empty page. For example,
        // pageCount=3 needs recordCount≥3, pageCount=1 with recordCount=0 gives a minimum of 0 and
        // passes, and pageCount=2 with recordCount=0 gives a minimum of 2 and fails.
        val minimumRecords = if (request.pageCount == 1 && request.recordCount == 0) 0 else request.pageCount
        // The upper bound is the number of pages that can be filled. For example, with 2 pages the
        // count may not exceed 2 × MAX_UPLOAD_PAGE_RECORDS.
        if (request.recordCount < minimumRecords || request.recordCount > request.pageCount * SyncWireLimits.MAX_UPLOAD_PAGE_RECORDS) {
            throw SyncWireException(
                SyncWireException.Reason.VALUE_OUT_OF_BOUNDS,
                "uploadCreate.recordCount"
            )
        }
        return SyncCanonicalJson.encodeToBytes(buildJsonObject {
            put("sessionId", JsonPrimitive(SyncWireUuid.canonicalString(request.sessionId)))
            put("purpose", JsonPrimitive(request.purpose.rawValue))
            put("baseCursor", JsonPrimitive(request.baseCursor))
            put("pageCount", JsonPrimitive(request.pageCount))
            put("recordCount", JsonPrimitive(request.recordCount))
        })
    }

    /**
     * Кодирует страницу records загрузки: batch ≤500, порядок по
     * `dependencyRank`, внутри типа `id` строго по возрастанию; каждая запись
     * проверяется [SyncWireRecordCodec.encodeValidated].
     */
    fun encodeUploadPage(records: List<SyncWireRecord>): ByteArray {
        // Only an upper bound is enforced, so an empty page is accepted and encodes as empty
        // arrays for every type.
        if (records.size > SyncWireLimits.MAX_UPLOAD_PAGE_RECORDS) {
            throw SyncWireException(SyncWireException.Reason.INVALID_BATCH, "uploadPage")
        }
        records.forEachIndexed { index, record ->
            if (index > 0) {
                val previous = records[index - 1]
                // Each record is compared with its predecessor. dependencyRank must not decrease,
                // and within equal rank the UUID strings must rise strictly. A lower rank after a
                // higher one, or a repeated id, fails at "uploadPage[index]".
                val rankOrder = previous.entityType.dependencyRank
                    .compareTo(record.entityType.dependencyRank)
                val ordered = rankOrder < 0 || (
                    rankOrder == 0 && previous.id.toString() < record.id.toString()
                    )
                if (!ordered) {
                    throw SyncWireException(
                        SyncWireException.Reason.INVALID_COLLECTION_ORDER,
                        "uploadPage[$index]"
                    )
                }
            }
        }
        // groupBy keeps the input order inside each group, so the checked id order carries over
        // into each collection array.
        val grouped = records.groupBy(SyncWireRecord::entityType)
        val entities = buildJsonObject {
            // Every entity type gets a key, with an empty array when it has no records. Keys
            // follow the declaration order of SyncEntityType.entries.
            SyncEntityType.entries.forEach { type ->
                put(type.collectionName, buildJsonArray {
                    (grouped[type] ?: emptyList()).forEachIndexed { index, record ->
                        add(SyncWireRecordCodec.encodeValidated(
                            record,
                            "uploadPage.${type.collectionName}[$index]"
                        ))
                    }
                })
            }
        }
        // The collections are nested under "entities", matching the shape read by
        // decodeEntityCollections.
        return SyncCanonicalJson.encodeToBytes(buildJsonObject { put("entities", entities) })
    }

    /** Кодирует тело разрешения конфликта: только `resolution`. */
    fun encodeConflictResolution(resolution: SyncConflictResolution): ByteArray =
        SyncCanonicalJson.encodeToBytes(buildJsonObject {
            // The body carries only the raw value of the chosen resolution.
            put("resolution", JsonPrimitive(resolution.rawValue))
        })

    private fun reader(body: String, path: String): SyncWireObjectReader =
        SyncWireObjectReader(SyncCanonicalJson.parse(body, path), path)

    private fun decodePullChange(value: JsonElement, path: String): SyncPullChange {
        val object_ = SyncWireObjectReader(value, path)
        // seq must be at least 1.
        val seq = object_.long("seq", 1..Long.MAX_VALUE)
        // The type is read ahead of the record because the record decoder depends on it.
        val entityType = object_.enum("entityType", SyncEntityType::fromRawValue)
        val change = SyncPullChange(
            seq = seq,
            entityType = entityType,
            op = object_.enum("op", SyncWireOp::fromRawValue),
            record = SyncWireRecordCodec.decode(
                entityType,
                object_.requiredElement("record"),
                "$path.record"
            )
        )
        object_.finish()
        // Operation rules are checked only after the change object has been fully read and
        // finished.
        SyncWireOperationRules.validate(change.op, change.record, path)
        return change
    }

    private fun decodeEntityCollections(
        value: JsonElement,
        path: String
    ): Map<SyncEntityType, List<SyncWireRecord>> {
        val object_ = SyncWireObjectReader(value, path)
        // One array is requested for every entity type, so the result map holds a key for each
        // type even when its list is empty.
        val collections = SyncEntityType.entries.associateWith { type ->
            object_.array(type.collectionName).mapIndexed { index, entry ->
                SyncWireRecordCodec.decode(
                    type,
                    entry,
                    "$path.${type.collectionName}[$index]"
                )
            }
        }
        object_.finish()
        return collections
    }

    private fun decodePushResponseObject(value: JsonElement, path: String): SyncPushResponse {
        val object_ = SyncWireObjectReader(value, path)
        val response = SyncPushResponse(
            results = object_.array("results").mapIndexed { index, entry ->
                decodePushResult(entry, "$path.results[$index]")
            },
            conflicts = object_.array("conflicts").mapIndexed { index, entry ->
                decodePushConflict(entry, "$path.conflicts[$index]")
            },
            serverTime = object_.instant("serverTime")
        )
        object_.finish()
        return response
    }

    private fun decodePushResult(value: JsonElement, path: String): SyncPushResult {
        val object_ = SyncWireObjectReader(value, path)
        val entityType = object_.enum("entityType", SyncEntityType::fromRawValue)
        val id = object_.uuid("id")
        // The status text selects the result variant. noOp and superseded also decode a
        // serverRecord, rejected reads reason and message, and applied reads nothing more.
        val result = when (object_.requiredText("status")) {
            "applied" -> SyncPushResult.Applied(entityType, id)
            "noOp" -> SyncPushResult.NoOp(
                entityType,
                id,
                decodeServerRecord(object_, entityType, path)
            )
            "superseded" -> SyncPushResult.Superseded(
                entityType,
                id,
                decodeServerRecord(object_, entityType, path)
            )
            "rejected" -> SyncPushResult.Rejected(
                entityType,
                id,
                object_.enum("reason", SyncPushRejectionReason::fromRawValue),
                object_.requiredText("message")
            )
            else -> throw SyncWireException(
                SyncWireException.Reason.INVALID_DISCRIMINATOR,
                "$path.status"
            )
        }
        // Any SyncWireException from finish() is rethrown as INVALID_UNION_FIELDS with the same
        // path, marking fields that do not match the chosen status.
        return try {
            object_.finish()
            result
        } catch (exception: SyncWireException) {
            throw SyncWireException(
                SyncWireException.Reason.INVALID_UNION_FIELDS,
                exception.path
            )
        }
    }

    /**
     * Shared by the noOp and superseded branches, both of which return the server's copy of the
     * record decoded under the result's entity type.
     */
    private fun decodeServerRecord(
        object_: SyncWireObjectReader,
        entityType: SyncEntityType,
        path: String
    ): SyncWireRecord = SyncWireRecordCodec.decode(
        entityType,
        object_.requiredElement("serverRecord"),
        "$path.serverRecord"
    )

    private fun decodePushConflict(value: JsonElement, path: String): SyncWirePushConflict {
        val object_ = SyncWireObjectReader(value, path)
        // Read first because both the losing and the winning records are decoded by this type.
        val entityType = object_.enum("entityType", SyncEntityType::fromRawValue)
        val conflict = SyncWirePushConflict(
            id = object_.uuid("id"),
            entityType = entityType,
            entityId = object_.uuid("entityId"),
            severity = object_.enum("severity", SyncConflictSeverity::fromRawValue),
            reason = object_.requiredText("reason"),
            fields = decodeConflictFields(object_, path),
            losing = SyncWireRecordCodec.decode(
                entityType,
                object_.requiredElement("losing"),
                "$path.losing"
            ),
            winning = SyncWireRecordCodec.decode(
                entityType,
                object_.requiredElement("winning"),
                "$path.winning"
            ),
            winningSeq = object_.long("winningSeq", 1..Long.MAX_VALUE)
        )
        object_.finish()
        // The conflict's entityId must match the id of the losing record; a mismatch fails at
        // "entityId" after the object has been finished.
        if (conflict.entityId != conflict.losing.id) {
            throw SyncWireException(
                SyncWireException.Reason.UNEXPECTED_SHAPE,
                "$path.entityId"
            )
        }
        return conflict
    }

    private fun decodeOpenConflict(value: JsonElement, path: String): SyncWireOpenConflict {
        val object_ = SyncWireObjectReader(value, path)
        val entityType = object_.enum("entityType", SyncEntityType::fromRawValue)
        val severity = object_.enum("severity", SyncConflictSeverity::fromRawValue)
        // Open conflicts must have REQUIRES_MASTER_ACTION severity. Any other severity is rejected
        // before the remaining fields are read.
        if (severity != SyncConflictSeverity.REQUIRES_MASTER_ACTION) {
            throw SyncWireException(
                SyncWireException.Reason.INVALID_DISCRIMINATOR,
                "$path.severity"
            )
        }
        val conflict = SyncWireOpenConflict(
            id = object_.uuid("id"),
            entityType = entityType,
            entityId = object_.uuid("entityId"),
            reason = object_.requiredText("reason"),
            fields = decodeConflictFields(object_, path),
            losing = SyncWireRecordCodec.decode(
                entityType,
                object_.requiredElement("losing"),
                "$path.losing"
            ),
            winning = SyncWireRecordCodec.decode(
                entityType,
                object_.requiredElement("winning"),
                "$path.winning"
            ),
            winningSeq = object_.long("winningSeq", 1..Long.MAX_VALUE),
            detectedAt = object_.instant("detectedAt")
        )
        object_.finish()
        // Applies the same entityId-to-losing.id agreement as decodePushConflict.
        if (conflict.entityId != conflict.losing.id) {
            throw SyncWireException(
                SyncWireException.Reason.UNEXPECTED_SHAPE,
                "$path.entityId"
            )
        }
        return conflict
    }

    private fun decodeConflictFields(
        object_: SyncWireObjectReader,
        path: String
    ): List<String> {
        val values = object_.array("fields")
        // A conflict must name at least one field; an empty array fails at "fields".
        if (values.isEmpty()) {
            throw SyncWireException(
                SyncWireException.Reason.UNEXPECTED_SHAPE,
                "$path.fields"
            )
        }
        return values.mapIndexed { index, value ->
            val text = (value as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
            if (text == null || text.isEmpty()) {
                throw SyncWireException(
                    SyncWireException.Reason.UNEXPECTED_SHAPE,
                    "$path.fields[$index]"
                )
            }
            text
        }
    }

    private fun decodeOpenUploadStatus(
        object_: SyncWireObjectReader,
        sessionId: UUID,
        purpose: SyncUploadPurpose
    ): SyncUploadStatus.Open {
        // pageCount bounds the later ranges. For example, pageCount=4 allows receivedPageCount and
        // nextPageIndex only in 0..4.
        val pageCount = object_.int("pageCount", 1..SyncWireLimits.MAX_UPLOAD_PAGE_COUNT)
        // recordCount bounds receivedRecordCount in the same way, so the received count can never
        // exceed the declared count.
        val recordCount = object_.int("recordCount", 0..SyncWireLimits.MAX_UPLOAD_RECORD_COUNT)
        // No finish() here, because decodeUploadStatus owns the reader and finishes it after this
        // returns.
        return SyncUploadStatus.Open(
            sessionId = sessionId,
            purpose = purpose,
            pageCount = pageCount,
            recordCount = recordCount,
            receivedPageCount = object_.int("receivedPageCount", 0..pageCount),
            receivedRecordCount = object_.int("receivedRecordCount", 0..recordCount),
            nextPageIndex = object_.int("nextPageIndex", 0..pageCount),
            createdAt = object_.instant("createdAt"),
            expiresAt = object_.instant("expiresAt")
        )
    }

    private fun decodeUploadResult(
        value: JsonElement,
        path: String
    ): SyncUploadResult {
        val object_ = SyncWireObjectReader(value, path)
        val result = SyncUploadResult(
            syncCursor = object_.opaqueToken("syncCursor"),
            publishedRecordCount = object_.long("publishedRecordCount", 0..Long.MAX_VALUE),
            serverTime = object_.instant("serverTime")
        )
        object_.finish()
        return result
    }

    private fun decodeUploadError(
        value: JsonElement,
        path: String
    ): SyncUploadRejectionCode {
        val object_ = SyncWireObjectReader(value, path)
        // The error object holds only the rejection code, mapped through
        // SyncUploadRejectionCode.fromRawValue.
        val code = object_.enum("code", SyncUploadRejectionCode::fromRawValue)
        object_.finish()
        return code
    }

    private fun validatePagination(
        hasMore: Boolean,
        nextContinuation: String?,
        syncCursor: String?,
        final: Boolean,
        path: String
    ) {
        // When more pages follow, a continuation is required and a cursor is forbidden. On the
        // last page the continuation is forbidden, and when final is true the cursor is required.
        // For example, hasMore=true with both values set fails.
        val valid = if (hasMore) {
            nextContinuation != null && syncCursor == null
        } else {
            nextContinuation == null && (!final || syncCursor != null)
        }
        if (!valid) {
            throw SyncWireException(SyncWireException.Reason.INVALID_PAGINATION, path)
        }
    }

    private fun encodePushChange(change: SyncPushChange, path: String): JsonObject {
        // The change's declared type must match the record's own type, or the encoded entityType
        // would describe the record wrongly.
        if (change.entityType != change.record.entityType) {
            throw SyncWireException(
                SyncWireException.Reason.INVALID_BATCH,
                "$path.entityType"
            )
        }
        // The operation is checked before any JSON is built, mirroring the check
        // decodePushChange-side decoders make after reading.
        SyncWireOperationRules.validate(change.op, change.record, path)
        return buildJsonObject {
            put("entityType", JsonPrimitive(change.entityType.rawValue))
            put("op", JsonPrimitive(change.op.rawValue))
            put("record", SyncWireRecordCodec.encodeValidated(change.record, "$path.record"))
        }
    }
}
