// Stand-in, not the product's sync backend: the sync API (/api/v1/sync/...) served in process on the
// auth stand-in's HTTP server, with the tokens that server issues. Per account it keeps the records
// as they were pushed, a change log with contiguous sequence numbers and cursors, push receipts,
// conflicts, and graph upload sessions, all in memory for the run. Policy where the client leaves
// it open: on a concurrent edit the server's copy wins (superseded + an open conflict); a package
// usage that would overdraw its package, or a second active reversal of a ledger entry, is
// rejected; logRetention bounds the change log, and a cursor older than what is kept gets
// cursor_expired.
package app.velvitix.stubs.sync

import app.velvitix.core.sync.wire.SyncCanonicalJson
import app.velvitix.core.sync.wire.SyncEntityType
import app.velvitix.core.sync.wire.SyncWireCodec
import app.velvitix.core.sync.wire.SyncWireException
import app.velvitix.core.sync.wire.SyncWireRecordCodec
import app.velvitix.stubs.auth.StandInTokenRegistry
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.put

class SyncStandInServer(
    private val tokens: StandInTokenRegistry,
    private val clock: Clock = tokens.clock,
    private val logRetention: Int = Int.MAX_VALUE,
) {
    private class Reply(val status: Int, val body: JsonObject? = null, val headers: Map<String, String> = emptyMap())

    private class Failure(val reply: Reply) : RuntimeException()

    private data class Key(val type: SyncEntityType, val id: UUID)

    private class Stored(val record: JsonObject, val lastSeq: Long)

    private class LogEntry(val seq: Long, val type: SyncEntityType, val op: String, val record: JsonObject)

    private class Receipt(val requestBytes: String, val response: JsonObject, var acknowledged: Boolean = false)

    private class Conflict(
        val id: UUID,
        val key: Key,
        val fields: List<String>,
        val losing: JsonObject,
        val winning: JsonObject,
        val winningSeq: Long,
        val detectedAt: Instant,
        var resolution: String? = null,
        var resolvedAt: Instant? = null,
    )

    private class Upload(
        val sessionId: UUID,
        val purpose: String,
        val baseCursor: String,
        val pageCount: Int,
        val recordCount: Int,
        val createdAt: Instant,
        val expiresAt: Instant,
    ) {
        val pages = ArrayList<String>()
        val records = ArrayList<Pair<SyncEntityType, JsonObject>>()
        var state = "open"
        var terminalAt: Instant? = null
        var result: JsonObject? = null
        var errorCode: String? = null
        var acknowledged = false
    }

    private class Account {
        var epoch = 1L
        var head = 0L
        /** A cursor below this sequence number has expired: the log entries after it are gone. */
        var floor = 0L
        val log = ArrayDeque<LogEntry>()
        val records = LinkedHashMap<Key, Stored>()
        val receipts = HashMap<UUID, Receipt>()
        val conflicts = LinkedHashMap<UUID, Conflict>()
        val uploads = LinkedHashMap<UUID, Upload>()
    }

    private val accounts = HashMap<UUID, Account>()

    /** Serves the sync API on [httpServer] (the auth stand-in's), under /api/v1/sync/. */
    fun attachTo(httpServer: HttpServer): SyncStandInServer = apply {
        httpServer.createContext("/api/v1/sync/") { exchange -> respond(exchange) }
    }

    private fun respond(exchange: HttpExchange) {
        val reply = try {
            synchronized(this) { route(exchange) }
        } catch (failure: Failure) {
            failure.reply
        } catch (_: SyncWireException) {
            error(422, "validation_failed")
        } catch (_: IllegalArgumentException) {
            error(422, "validation_failed")
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        val bytes = reply.body?.let { SyncCanonicalJson.encodeToBytes(it) }
        if (bytes == null) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
        exchange.close()
    }

    private fun route(exchange: HttpExchange): Reply {
        val grant = tokens.grantFor(exchange.requestHeaders.getFirst("Authorization"))
            ?: return error(401, "unauthorized", headers = mapOf("WWW-Authenticate" to "Bearer"))
        val contract = exchange.requestHeaders.getFirst("X-Velvitix-Contract")
        if (contract != "$CONTRACT") {
            return error(426, "contract_unsupported", buildJsonObject {
                put("minimumContract", CONTRACT)
                put("maximumContract", CONTRACT)
                put("receivedContract", contract?.toIntOrNull() ?: 0)
            })
        }
        val account = accounts.getOrPut(grant.accountId) { Account() }
        val body = exchange.requestBody.readBytes().decodeToString()
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val path = exchange.requestURI.path.removePrefix("/api/v1/sync/").trimEnd('/').split('/')
        return when (exchange.requestMethod to path) {
            "GET" to listOf("changes") -> account.pull(query)
            "GET" to listOf("bootstrap") -> account.bootstrap(query)
            "POST" to listOf("changes") -> account.push(body)
            "GET" to listOf("conflicts") -> account.openConflicts(query)
            "POST" to listOf("uploads") -> account.createUpload(body)
            else -> when {
                path.size == 2 && path[0] == "pushes" && exchange.requestMethod == "GET" ->
                    account.receipt(uuid(path[1]))
                path.size == 3 && path[0] == "pushes" && path[2] == "ack" && exchange.requestMethod == "POST" ->
                    account.acknowledgePush(uuid(path[1]))
                path.size == 3 && path[0] == "conflicts" && path[2] == "resolve" && exchange.requestMethod == "POST" ->
                    account.resolve(uuid(path[1]), body)
                path.size >= 2 && path[0] == "uploads" -> account.upload(exchange.requestMethod, uuid(path[1]), path.drop(2), body)
                else -> error(404, "not_found")
            }
        }
    }

    // Reads: the change log after a cursor, and every current record for a full download.

    private fun Account.pull(query: Map<String, String>): Reply {
        val limit = limit(query, 500, 1000)
        val cursor = query["cursor"]
        val continuation = query["continuation"]
        if ((cursor == null) == (continuation == null)) fail(422, "validation_failed")
        val (epoch, after) = if (cursor != null) decodeCursor(cursor) else decodeToken(continuation!!, "pull").let {
            it[0].toLong() to it[1].toLong()
        }
        if (epoch != this.epoch) fail(409, "epoch_changed")
        if (after > head || after < 0) fail(422, "validation_failed")
        if (after < floor) fail(410, "cursor_expired")
        val entries = log.filter { it.seq > after }.take(limit)
        val last = entries.lastOrNull()?.seq ?: after
        val hasMore = last < head
        return Reply(200, buildJsonObject {
            put("changes", buildJsonArray {
                entries.forEach { entry ->
                    add(buildJsonObject {
                        put("seq", entry.seq)
                        put("entityType", entry.type.rawValue)
                        put("op", entry.op)
                        put("record", entry.record)
                    })
                }
            })
            put("hasMore", hasMore)
            if (hasMore) put("nextContinuation", encodeToken("pull", epoch, last)) else put("syncCursor", encodeCursor(epoch, last))
            put("serverTime", wireInstant(clock.instant()))
        })
    }

    private fun Account.bootstrap(query: Map<String, String>): Reply {
        val limit = limit(query, 500, 1000)
        val continuation = query["continuation"]?.let { decodeToken(it, "bootstrap") }
        val epoch = continuation?.get(0)?.toLong() ?: this.epoch
        if (epoch != this.epoch) fail(409, "epoch_changed")
        // The cursor is the head when the first page was served: the client's mandatory pull from
        // it overlays whatever changed while it paged.
        val headAtStart = continuation?.get(1)?.toLong() ?: head
        val after = continuation?.let { it[2].toInt() to it[3] }
        val ordered = records.entries.map { it.key to it.value.record }
            .sortedWith(compareBy({ it.first.type.dependencyRank }, { it.first.id.toString() }))
            .filter { (key, _) ->
                after == null || key.type.dependencyRank > after.first ||
                    (key.type.dependencyRank == after.first && key.id.toString() > after.second)
            }
        val page = ordered.take(limit)
        val hasMore = ordered.size > page.size
        return Reply(200, buildJsonObject {
            put("entities", buildJsonObject {
                SyncEntityType.entries.forEach { type ->
                    put(type.collectionName, JsonArray(page.filter { it.first.type == type }.map { it.second }))
                }
            })
            put("hasMore", hasMore)
            if (hasMore) {
                val last = page.last().first
                put("nextContinuation", encodeToken("bootstrap", epoch, headAtStart, last.type.dependencyRank, last.id))
            } else {
                put("syncCursor", encodeCursor(epoch, headAtStart))
            }
            put("serverTime", wireInstant(clock.instant()))
        })
    }

    // Push: per change in order, references, then no-op, apply or conflict; the receipt is kept.

    private fun Account.push(body: String): Reply {
        val request = SyncWireCodec.decodePushRequest(body)
        receipts[request.idempotencyKey]?.let { receipt ->
            return if (receipt.requestBytes == body) Reply(200, receipt.response) else error(409, "idempotency_key_reused")
        }
        val (epoch, baseSeq) = decodeCursor(request.baseCursor)
        if (epoch != this.epoch) fail(409, "epoch_changed")
        if (baseSeq > head) fail(422, "validation_failed")
        val rawChanges = SyncCanonicalJson.parse(body, "pushRequest").jsonObject.getValue("changes").jsonArray
        val rejected = HashSet<Key>()
        val conflicts = ArrayList<Conflict>()
        val results = request.changes.mapIndexed { index, change ->
            val record = rawChanges[index].jsonObject.getValue("record").jsonObject
            val key = Key(change.entityType, change.record.id)
            val current = records[key]
            val references = references(change.entityType, record)
            val unchanged = current != null && canonical(current.record) == canonical(record)
            val concurrent = current != null && current.lastSeq > baseSeq
            val rejection = when {
                references.any { it in rejected } -> "dependency_failed"
                references.any { it !in records } -> "missing_reference"
                unchanged || concurrent -> null
                else -> domainViolation(key, record)
            }
            buildJsonObject {
                put("entityType", change.entityType.rawValue)
                put("id", change.record.id.toString())
                when {
                    rejection != null -> {
                        rejected += key
                        put("status", "rejected")
                        put("reason", rejection)
                        put("message", rejection.replace('_', ' '))
                    }
                    unchanged -> {
                        put("status", "noOp")
                        put("serverRecord", current.record)
                    }
                    concurrent -> {
                        val conflict = Conflict(
                            id = UUID.randomUUID(),
                            key = key,
                            fields = differingFields(record, current.record),
                            losing = record,
                            winning = current.record,
                            winningSeq = current.lastSeq,
                            detectedAt = clock.instant(),
                        )
                        this@push.conflicts[conflict.id] = conflict
                        conflicts += conflict
                        put("status", "superseded")
                        put("serverRecord", current.record)
                    }
                    else -> {
                        append(change.entityType, change.op.rawValue, record)
                        put("status", "applied")
                    }
                }
            }
        }
        val response = buildJsonObject {
            put("results", JsonArray(results))
            put("conflicts", JsonArray(conflicts.map { conflictJson(it, withDetectedAt = false) }))
            put("serverTime", wireInstant(clock.instant()))
        }
        receipts[request.idempotencyKey] = Receipt(body, response)
        return Reply(200, response)
    }

    private fun Account.receipt(key: UUID): Reply {
        val receipt = receipts[key] ?: fail(404, "push_receipt_not_found")
        return Reply(200, buildJsonObject {
            put("idempotencyKey", key.toString())
            put("state", if (receipt.acknowledged) "acknowledged" else "committed")
            put("response", receipt.response)
        })
    }

    private fun Account.acknowledgePush(key: UUID): Reply {
        val receipt = receipts[key] ?: fail(404, "push_receipt_not_found")
        receipt.acknowledged = true
        return Reply(204)
    }

    // Conflicts: the open ones, and their resolution.

    private fun Account.openConflicts(query: Map<String, String>): Reply {
        if (query["status"] != "open") fail(422, "validation_failed")
        val limit = limit(query, 50, 100)
        val all = conflicts.values.toList()
        val start = query["continuation"]?.let { token ->
            val afterId = UUID.fromString(decodeToken(token, "conflicts")[0])
            all.indexOfFirst { it.id == afterId }.takeIf { it >= 0 }?.plus(1) ?: fail(422, "validation_failed")
        } ?: 0
        val open = all.drop(start).filter { it.resolution == null }
        val page = open.take(limit)
        val hasMore = open.size > page.size
        return Reply(200, buildJsonObject {
            put("conflicts", JsonArray(page.map { conflictJson(it, withDetectedAt = true) }))
            put("hasMore", hasMore)
            if (hasMore) put("nextContinuation", encodeToken("conflicts", page.last().id))
            put("serverTime", wireInstant(clock.instant()))
        })
    }

    private fun Account.resolve(id: UUID, body: String): Reply {
        val fields = SyncCanonicalJson.parse(body, "resolve").jsonObject
        val resolution = fields["resolution"]?.jsonPrimitive?.contentOrNull
        if (fields.keys != setOf("resolution") || resolution !in RESOLUTIONS) fail(422, "validation_failed")
        val conflict = conflicts[id] ?: fail(404, "not_found")
        conflict.resolution?.let { stored ->
            fail(409, "conflict_already_resolved", buildJsonObject {
                put("storedResolution", stored)
                put("resolvedAt", wireInstant(conflict.resolvedAt!!))
            })
        }
        if (resolution == "reappliedLosing") {
            append(conflict.key.type, opOf(conflict.losing), conflict.losing)
        }
        conflict.resolution = resolution
        conflict.resolvedAt = clock.instant()
        return Reply(204)
    }

    // Graph uploads: create, pages in order, finalize with a compare-and-swap on the base cursor.

    private fun Account.createUpload(body: String): Reply {
        val fields = SyncCanonicalJson.parse(body, "uploadCreate").jsonObject
        if (fields.keys != setOf("sessionId", "purpose", "baseCursor", "pageCount", "recordCount")) {
            fail(422, "validation_failed")
        }
        val sessionId = uuid(fields.getValue("sessionId").jsonPrimitive.content)
        val purpose = fields.getValue("purpose").jsonPrimitive.content
        val baseCursor = fields.getValue("baseCursor").jsonPrimitive.content
        val pageCount = fields.getValue("pageCount").jsonPrimitive.intOrNull ?: -1
        val recordCount = fields.getValue("recordCount").jsonPrimitive.intOrNull ?: -1
        val emptyGraph = pageCount == 1 && recordCount == 0
        if (purpose !in setOf("initial", "replace") || pageCount !in 1..256 || recordCount !in 0..75_000 ||
            (!emptyGraph && recordCount !in pageCount..pageCount * 500)
        ) {
            fail(422, "validation_failed")
        }
        uploads[sessionId]?.let { existing ->
            val same = existing.purpose == purpose && existing.baseCursor == baseCursor &&
                existing.pageCount == pageCount && existing.recordCount == recordCount
            return if (same) Reply(200, uploadStatus(existing)) else error(409, "upload_session_reused")
        }
        uploads.values.firstOrNull { !it.acknowledged }?.let { active ->
            fail(409, "upload_in_flight", buildJsonObject { put("activeSessionId", active.sessionId.toString()) })
        }
        val now = clock.instant()
        val upload = Upload(sessionId, purpose, baseCursor, pageCount, recordCount, now, now.plus(UPLOAD_LIFETIME))
        uploads[sessionId] = upload
        return Reply(200, uploadStatus(upload))
    }

    private fun Account.upload(method: String, sessionId: UUID, rest: List<String>, body: String): Reply {
        val upload = uploads[sessionId] ?: fail(404, "upload_session_not_found")
        if (upload.state == "open" && clock.instant().isAfter(upload.expiresAt)) {
            upload.state = "expired"
            upload.terminalAt = upload.expiresAt
        }
        return when {
            method == "GET" && rest.isEmpty() -> Reply(200, uploadStatus(upload))
            method == "PUT" && rest.size == 2 && rest[0] == "pages" -> uploadPage(upload, rest[1].toInt(), body)
            method == "POST" && rest == listOf("finalize") -> {
                if (upload.state == "open") finalize(upload)
                Reply(200, uploadStatus(upload))
            }
            method == "POST" && rest == listOf("cancel") -> {
                if (upload.state == "open") {
                    upload.state = "cancelled"
                    upload.terminalAt = clock.instant()
                }
                Reply(200, uploadStatus(upload))
            }
            method == "POST" && rest == listOf("ack") -> {
                if (upload.state == "open") fail(409, "upload_incomplete")
                upload.acknowledged = true
                Reply(204)
            }
            else -> error(404, "not_found")
        }
    }

    private fun uploadPage(upload: Upload, index: Int, body: String): Reply {
        when (upload.state) {
            "open" -> Unit
            "cancelled" -> fail(409, "upload_cancelled")
            "expired" -> fail(409, "upload_expired")
            else -> return Reply(200, uploadStatus(upload))
        }
        if (index !in 0 until upload.pageCount) fail(422, "validation_failed")
        if (index > upload.pages.size) fail(409, "upload_page_out_of_order")
        if (index < upload.pages.size) {
            if (upload.pages[index] != body) fail(409, "upload_page_mismatch")
            return Reply(200, uploadStatus(upload))
        }
        val fields = SyncCanonicalJson.parse(body, "uploadPage").jsonObject
        val entities = fields["entities"]?.jsonObject
        if (fields.keys != setOf("entities") || entities == null ||
            entities.keys != SyncEntityType.entries.map { it.collectionName }.toSet()
        ) {
            fail(422, "validation_failed")
        }
        val records = SyncEntityType.entries.flatMap { type ->
            entities.getValue(type.collectionName).jsonArray.mapIndexed { position, element ->
                SyncWireRecordCodec.decode(type, element, "uploadPage.${type.collectionName}[$position]")
                type to element.jsonObject
            }
        }
        if (records.size > 500) fail(422, "validation_failed")
        upload.pages += body
        upload.records += records
        return Reply(200, uploadStatus(upload))
    }

    private fun Account.finalize(upload: Upload) {
        if (upload.pages.size < upload.pageCount) fail(409, "upload_incomplete")
        val (epoch, baseSeq) = decodeCursor(upload.baseCursor)
        val keys = upload.records.map { (type, record) -> Key(type, uuid(record.getValue("id").jsonPrimitive.content)) }
        val rejection = when {
            epoch != this.epoch -> "epoch_changed"
            baseSeq != head || (upload.purpose == "initial" && records.isNotEmpty()) -> "upload_cas_conflict"
            upload.records.size != upload.recordCount -> "upload_manifest_mismatch"
            keys.toSet().size != keys.size ||
                upload.records.any { (type, record) -> references(type, record).any { it !in keys } } ->
                "upload_snapshot_invalid"
            else -> null
        }
        upload.terminalAt = clock.instant()
        if (rejection != null) {
            upload.state = "rejected"
            upload.errorCode = rejection
            return
        }
        if (upload.purpose == "replace") {
            this.epoch += 1
            head = 0
            floor = 0
            log.clear()
            records.clear()
            conflicts.clear()
        }
        upload.records.forEach { (type, record) -> append(type, opOf(record), record) }
        upload.state = "completed"
        upload.result = buildJsonObject {
            put("syncCursor", encodeCursor(this@finalize.epoch, head))
            put("publishedRecordCount", upload.records.size)
            put("serverTime", wireInstant(clock.instant()))
        }
    }

    private fun uploadStatus(upload: Upload): JsonObject = buildJsonObject {
        put("sessionId", upload.sessionId.toString())
        put("purpose", upload.purpose)
        put("state", upload.state)
        when (upload.state) {
            "open" -> {
                put("pageCount", upload.pageCount)
                put("recordCount", upload.recordCount)
                put("receivedPageCount", upload.pages.size)
                put("receivedRecordCount", upload.records.size)
                put("nextPageIndex", upload.pages.size)
                put("createdAt", wireInstant(upload.createdAt))
                put("expiresAt", wireInstant(upload.expiresAt))
            }
            else -> {
                upload.result?.let { put("result", it) }
                upload.errorCode?.let { code -> put("error", buildJsonObject { put("code", code) }) }
                put("terminalAt", wireInstant(upload.terminalAt!!))
            }
        }
    }

    // The log and the rules.

    private fun Account.append(type: SyncEntityType, op: String, record: JsonObject) {
        head += 1
        log.addLast(LogEntry(head, type, op, record))
        records[Key(type, uuid(record.getValue("id").jsonPrimitive.content))] = Stored(record, head)
        while (log.size > logRetention) {
            floor = log.removeFirst().seq
        }
    }

    /**
     * The rules the client's own graph validation holds every device to: a package is never
     * overdrawn, and a ledger entry has at most one active reversal.
     */
    private fun Account.domainViolation(key: Key, record: JsonObject): String? = when (key.type) {
        SyncEntityType.PACKAGE_USAGE -> if ("deletedAt" in record) null else packageOverdraw(key, record)
        SyncEntityType.CLIENT_LEDGER_ENTRY -> {
            val target = record["reversesEntryId"]?.jsonPrimitive?.content
            val duplicate = target != null && record.isActiveReversal() && records.any { (other, stored) ->
                other.type == SyncEntityType.CLIENT_LEDGER_ENTRY && other != key && stored.record.isActiveReversal() &&
                    stored.record["reversesEntryId"]?.jsonPrimitive?.content == target
            }
            if (duplicate) "duplicate_reversal" else null
        }
        else -> null
    }

    private fun JsonObject.isActiveReversal(): Boolean =
        "voidedAt" !in this && getValue("kind").jsonPrimitive.content in setOf("paymentReversal", "chargeReversal")

    private fun Account.packageOverdraw(key: Key, record: JsonObject): String? {
        val packageId = record.getValue("packageId").jsonPrimitive.content
        val clientPackage = records[Key(SyncEntityType.CLIENT_PACKAGE, UUID.fromString(packageId))]?.record ?: return null
        val used = records.filter { (other, stored) ->
            other.type == SyncEntityType.PACKAGE_USAGE && other != key && "deletedAt" !in stored.record &&
                stored.record.getValue("packageId").jsonPrimitive.content == packageId
        }.values.sumOf { it.record.getValue("units").jsonPrimitive.int }
        val prior = clientPackage["priorUsedUnits"]?.jsonPrimitive?.int ?: 0
        val total = clientPackage.getValue("totalUnits").jsonPrimitive.int
        return if (prior + used + record.getValue("units").jsonPrimitive.int > total) "package_overdrawn" else null
    }

    private fun references(type: SyncEntityType, record: JsonObject): List<Key> {
        val direct = REFERENCES[type].orEmpty().mapNotNull { (field, target) ->
            record[field]?.jsonPrimitive?.content?.let { Key(target, UUID.fromString(it)) }
        }
        val serviceLines = (record["serviceLines"] as? JsonArray).orEmpty().mapNotNull { line ->
            line.jsonObject["serviceId"]?.jsonPrimitive?.content?.let { Key(SyncEntityType.SERVICE, UUID.fromString(it)) }
        }
        return direct + serviceLines
    }

    private fun conflictJson(conflict: Conflict, withDetectedAt: Boolean): JsonObject = buildJsonObject {
        put("id", conflict.id.toString())
        put("entityType", conflict.key.type.rawValue)
        put("entityId", conflict.key.id.toString())
        put("severity", "requires_master_action")
        put("reason", "concurrent_edit")
        put("fields", JsonArray(conflict.fields.map(::JsonPrimitive)))
        put("losing", conflict.losing)
        put("winning", conflict.winning)
        put("winningSeq", conflict.winningSeq)
        if (withDetectedAt) put("detectedAt", wireInstant(conflict.detectedAt))
    }

    private fun differingFields(losing: JsonObject, winning: JsonObject): List<String> =
        (losing.keys + winning.keys).filter { it != "updatedAt" && losing[it] != winning[it] }.sorted()
            .ifEmpty { listOf("updatedAt") }

    private fun opOf(record: JsonObject): String = if ("deletedAt" in record) "tombstone" else "upsert"

    private fun canonical(record: JsonElement): String = SyncCanonicalJson.encode(record)

    // Opaque tokens: base64url of dot-separated parts.

    private fun encodeCursor(epoch: Long, seq: Long): String = encodeToken("cursor", epoch, seq)

    private fun decodeCursor(cursor: String): Pair<Long, Long> =
        decodeToken(cursor, "cursor").let { it[0].toLong() to it[1].toLong() }

    private fun encodeToken(kind: String, vararg parts: Any): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString((listOf(kind) + parts).joinToString(".").encodeToByteArray())

    private fun decodeToken(token: String, kind: String): List<String> {
        val parts = runCatching { Base64.getUrlDecoder().decode(token).decodeToString().split('.') }.getOrNull()
        if (parts == null || parts.first() != kind) fail(422, "validation_failed")
        return parts.drop(1)
    }

    private fun limit(query: Map<String, String>, default: Int, maximum: Int): Int {
        val limit = query["limit"]?.toIntOrNull() ?: if ("limit" in query) -1 else default
        if (limit !in 1..maximum) fail(422, "validation_failed")
        return limit
    }

    private fun uuid(text: String): UUID =
        UUID.fromString(text).takeIf { it.toString() == text } ?: fail(422, "validation_failed")

    private fun wireInstant(instant: Instant): String = WIRE_INSTANT.format(instant)

    private fun error(status: Int, code: String, details: JsonObject? = null, headers: Map<String, String> = emptyMap()) =
        Reply(status, buildJsonObject {
            put("error", buildJsonObject {
                put("code", code)
                put("message", code.replace('_', ' '))
                details?.let { put("details", it) }
            })
        }, headers)

    private fun fail(status: Int, code: String, details: JsonObject? = null): Nothing =
        throw Failure(error(status, code, details))

    private companion object {
        const val CONTRACT = 2
        val UPLOAD_LIFETIME: Duration = Duration.ofHours(24)
        val RESOLUTIONS = setOf("keptWinning", "reappliedLosing", "acknowledged")
        val WIRE_INSTANT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        val REFERENCES: Map<SyncEntityType, List<Pair<String, SyncEntityType>>> = mapOf(
            SyncEntityType.WORK_SCHEDULE_VERSION to listOf("workScheduleId" to SyncEntityType.WORK_SCHEDULE),
            SyncEntityType.WORK_SCHEDULE_INTERVAL to listOf("scheduleVersionId" to SyncEntityType.WORK_SCHEDULE_VERSION),
            SyncEntityType.SCHEDULE_DAY_OVERRIDE to listOf("workScheduleId" to SyncEntityType.WORK_SCHEDULE),
            SyncEntityType.SCHEDULE_DAY_OVERRIDE_INTERVAL to listOf("dayOverrideId" to SyncEntityType.SCHEDULE_DAY_OVERRIDE),
            SyncEntityType.CLIENT_PACKAGE to listOf("clientId" to SyncEntityType.CLIENT),
            SyncEntityType.APPOINTMENT to listOf(
                "clientId" to SyncEntityType.CLIENT,
                "plannedPackageId" to SyncEntityType.CLIENT_PACKAGE,
            ),
            SyncEntityType.PACKAGE_USAGE to listOf(
                "packageId" to SyncEntityType.CLIENT_PACKAGE,
                "appointmentId" to SyncEntityType.APPOINTMENT,
            ),
            SyncEntityType.CLIENT_LEDGER_ENTRY to listOf(
                "clientId" to SyncEntityType.CLIENT,
                "appointmentId" to SyncEntityType.APPOINTMENT,
                "packageId" to SyncEntityType.CLIENT_PACKAGE,
                "reversesEntryId" to SyncEntityType.CLIENT_LEDGER_ENTRY,
            ),
            SyncEntityType.EXPENSE to listOf("replacesExpenseId" to SyncEntityType.EXPENSE),
        )
    }
}
