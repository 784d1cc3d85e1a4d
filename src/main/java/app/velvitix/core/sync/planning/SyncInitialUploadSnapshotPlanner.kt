/*
 * Splits sync records into ordered upload pages and builds a canonical JSON manifest that
 * describes them, and also checks manifests read back from bytes. makePlan sorts the records,
 * chunks them and enforces the record, page and session-size limits. For each page it encodes the
 * body, counts raw and canonical bytes and hashes the body, then hands the page list to
 * encodeManifest. decodeManifest reads and range-checks every field and turns wire errors into
 * MANIFEST_NOT_CANONICAL. It then re-encodes the result through encodeManifestObject, the same
 * encoder makePlan uses, so both directions share one serialization.
 */
package app.velvitix.core.sync.planning

import app.velvitix.core.sync.wire.SyncCanonicalJson
import app.velvitix.core.sync.wire.SyncWireCodec
import app.velvitix.core.sync.wire.SyncWireException
import app.velvitix.core.sync.wire.SyncWireLimits
import app.velvitix.core.sync.wire.SyncWireObjectReader
import app.velvitix.core.sync.wire.SyncWireRecord

import java.security.MessageDigest
import java.util.Locale

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

internal object SyncInitialUploadSnapshotPlanner {

    fun makePlan(records: List<SyncWireRecord>): SyncInitialUploadPlan {
        // The record limit is checked before any sorting or encoding is done.
        if (records.size > SyncWireLimits.MAX_UPLOAD_RECORD_COUNT) {
            throw SyncInitialUploadPlanningException(
                SyncInitialUploadPlanningException.Kind.TOO_MANY_RECORDS,
            )
        }
        // Pages follow recordIdentityComparator order rather than the caller's list order, so page
        // bodies and hashes depend on that ordering.
        val sorted = records.sortedWith(SyncPlanningOrdering.recordIdentityComparator).toList()
        // Empty input still yields one empty page, which keeps pageCount inside decodeManifest's
        // 1.. range. Otherwise, with a page limit of N, 2N+1 records give three pages of N, N and
        // 1.
        val chunks = if (sorted.isEmpty()) listOf(emptyList()) else sorted.chunked(SyncWireLimits.MAX_UPLOAD_PAGE_RECORDS)
        if (chunks.size > SyncWireLimits.MAX_UPLOAD_PAGE_COUNT) {
            throw SyncInitialUploadPlanningException(SyncInitialUploadPlanningException.Kind.TOO_MANY_PAGES)
        }

        var totalRaw = 0L
        var totalCanonical = 0L
        // One digest instance is reused for every page; it is reset before each page is hashed.
        val digest = MessageDigest.getInstance("SHA-256")
        val pages = chunks.mapIndexed { index, chunk ->
            val raw = SyncWireCodec.encodeUploadPage(chunk)
            // The canonical size is counted from the encoded page after it is parsed again as
            // JSON, so it can differ from raw.size.
            val canonical = PythonEnsureAsciiCanonicalByteCounter.byteCount(
                SyncCanonicalJson.parse(raw.decodeToString(), "uploadPage"),
            )
            // The totals are Longs added up across pages. The limit is checked after the current
            // page is added, so the page that crosses it aborts the whole plan.
            totalRaw += raw.size
            totalCanonical += canonical
            // Both the raw and the canonical session totals are capped at 25 MiB.
            if (totalRaw > SyncWireLimits.MAX_UPLOAD_SESSION_BYTES ||
                totalCanonical > SyncWireLimits.MAX_UPLOAD_SESSION_BYTES
            ) {
                throw SyncInitialUploadPlanningException(
                    SyncInitialUploadPlanningException.Kind.SESSION_BYTES_EXCEEDED,
                )
            }
            digest.reset()
            SyncInitialUploadPage(
                pageIndex = index,
                recordCount = chunk.size,
                body = raw,
                rawByteCount = raw.size.toLong(),
                canonicalByteCount = canonical.toLong(),
                sha256 = digest.digest(raw).joinToString("") { "%02x".format(Locale.ROOT, it) },
            )
        }
        // The manifest's recordCount is the total across all pages, not a per-page value.
        val manifestBytes = encodeManifest(pages, sorted.size)
        return SyncInitialUploadPlan(pages, sorted.size, manifestBytes)
    }

    /**
     * Returns the manifest only if the bytes parse and pass the range checks, have pageIndex
     * values in sequence, and match the canonical re-encoding byte for byte; any failure raises
     * MANIFEST_NOT_CANONICAL.
     */
    fun decodeManifest(data: ByteArray): SyncInitialUploadManifest {
        val manifest = try {
            val root = SyncWireObjectReader(
                SyncCanonicalJson.parse(data.decodeToString(), "uploadManifest"),
                "uploadManifest",
            )
            val pageCount = root.int("pageCount", 1..SyncWireLimits.MAX_UPLOAD_PAGE_COUNT)
            val recordCount = root.int("recordCount", 0..SyncWireLimits.MAX_UPLOAD_RECORD_COUNT)
            val rawPages = root.array("pages")
            root.finish()
            // The pages array must hold exactly pageCount entries; a mismatch is rejected even
            // when each entry is valid.
            if (rawPages.size != pageCount) {
                throw SyncInitialUploadPlanningException(
                    SyncInitialUploadPlanningException.Kind.MANIFEST_NOT_CANONICAL,
                )
            }
            val pages = rawPages.mapIndexed { index, element ->
                val reader = SyncWireObjectReader(element, "uploadManifest.pages[$index]")
                val page = SyncInitialUploadManifest.Page(
                    pageIndex = reader.int("pageIndex", 0..256),
                    recordCount = reader.int("recordCount", 0..SyncWireLimits.MAX_UPLOAD_PAGE_RECORDS),
                    rawByteCount = reader.long("rawByteCount", 0L..Long.MAX_VALUE),
                    canonicalByteCount = reader.long("canonicalByteCount", 0L..Long.MAX_VALUE),
                    sha256 = reader.requiredText("sha256"),
                )
                reader.finish()
                // pageIndex must equal the entry's position, so a pages array listing indexes 0
                // and 2 fails on the second entry.
                if (page.pageIndex != index || !SHA256_HEX.matches(page.sha256)) {
                    throw SyncInitialUploadPlanningException(
                        SyncInitialUploadPlanningException.Kind.MANIFEST_NOT_CANONICAL,
                    )
                }
                page
            }
            SyncInitialUploadManifest(pageCount, recordCount, pages)
        } catch (error: SyncWireException) {
            throw SyncInitialUploadPlanningException(
                SyncInitialUploadPlanningException.Kind.MANIFEST_NOT_CANONICAL,
            )
        }
        // The manifest is only accepted if re-encoding yields exactly the received bytes.
        if (!encodeManifestObject(manifest).contentEquals(data)) {
            throw SyncInitialUploadPlanningException(
                SyncInitialUploadPlanningException.Kind.MANIFEST_NOT_CANONICAL,
            )
        }
        return manifest
    }

    /**
     * Copies each page's metadata into the manifest and leaves out the page body bytes.
     */
    private fun encodeManifest(
        pages: List<SyncInitialUploadPage>,
        recordCount: Int,
    ): ByteArray = encodeManifestObject(
        SyncInitialUploadManifest(
            pageCount = pages.size,
            recordCount = recordCount,
            pages = pages.map {
                SyncInitialUploadManifest.Page(
                    pageIndex = it.pageIndex,
                    recordCount = it.recordCount,
                    rawByteCount = it.rawByteCount,
                    canonicalByteCount = it.canonicalByteCount,
                    sha256 = it.sha256,
                )
            },
        ),
    )

    /**
     * decodeManifest relies on this encoder for its round-trip check, so changing field names or
     * order here changes which manifests it accepts.
     */
    private fun encodeManifestObject(manifest: SyncInitialUploadManifest): ByteArray = SyncCanonicalJson.encodeToBytes(
        buildJsonObject {
            put("pageCount", JsonPrimitive(manifest.pageCount))
            put("recordCount", JsonPrimitive(manifest.recordCount))
            put(
                "pages",
                buildJsonArray {
                    manifest.pages.forEach { page ->
                        add(
                            buildJsonObject {
                                put("pageIndex", JsonPrimitive(page.pageIndex))
                                put("recordCount", JsonPrimitive(page.recordCount))
                                put("rawByteCount", JsonPrimitive(page.rawByteCount))
                                put("canonicalByteCount", JsonPrimitive(page.canonicalByteCount))
                                put("sha256", JsonPrimitive(page.sha256))
                            },
                        )
                    }
                },
            )
        },
    )

    /**
     * Only lowercase hex is allowed, which matches the "%02x" formatting in makePlan.
     */
    private val SHA256_HEX = Regex("^[0-9a-f]{64}$")
}
