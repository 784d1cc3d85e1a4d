/*
 * Reads and writes backup envelopes as JSON with kotlinx.serialization, and reports parse and
 * encode errors as BackupCodecResult failures. decode first reads only schemaVersion and requires
 * an accepted integer. It then decodes the whole text with the type for that version, lifting
 * version 1 through its legacy form, and applies a per-version check or cleanup. encode and
 * encodeTo write only the current schema version: encode returns a key-sorted pretty string, while
 * encodeTo streams to an OutputStream between cancellation checkpoints.
 */
package app.velvitix.core.backup.codec

import app.velvitix.core.backup.dto.BackupEnvelope
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToStream
import kotlinx.serialization.json.intOrNull
import java.io.OutputStream

object BackupJsonCodec {

    fun decode(source: String): BackupCodecResult<BackupEnvelope> {
        val schemaVersion = try {
            structuralJson.decodeFromString<BackupSchemaVersionProbe>(source).schemaVersion
        } catch (e: SerializationException) {
            return BackupCodecResult.Failure(BackupCodecError.MalformedDocument)
        } catch (e: IllegalArgumentException) {
            return BackupCodecResult.Failure(BackupCodecError.MalformedDocument)
        }
        // A quoted version such as "3" counts as malformed rather than being coerced, and
        // intOrNull rejects values like 3.5.
        val primitive = schemaVersion as? JsonPrimitive
            ?: return BackupCodecResult.Failure(BackupCodecError.MalformedDocument)
        if (primitive.isString) {
            return BackupCodecResult.Failure(BackupCodecError.MalformedDocument)
        }
        val actualVersion = primitive.intOrNull
            ?: return BackupCodecResult.Failure(BackupCodecError.MalformedDocument)
        if (!BackupEnvelope.isAcceptedSchemaVersion(actualVersion)) {
            return BackupCodecResult.Failure(BackupCodecError.UnsupportedSchemaVersion(actualVersion))
        }

        val decodedEnvelope = try {
            // The else branch throws IllegalStateException, which isn't caught here, if
            // isAcceptedSchemaVersion accepts a version this when doesn't list.
            when (actualVersion) {
                BackupEnvelope.SCHEMA_VERSION_V1 -> structuralJson.decodeFromString<LegacyBackupEnvelopeV1>(source).toCurrentEnvelope()
                BackupEnvelope.SCHEMA_VERSION_V2, BackupEnvelope.SCHEMA_VERSION_V3 -> structuralJson.decodeFromString<BackupEnvelope>(source)
                else -> error("Accepted schema version must have a decoder")
            }
        } catch (e: SerializationException) {
            return BackupCodecResult.Failure(BackupCodecError.MalformedDocument)
        } catch (e: IllegalArgumentException) {
            return BackupCodecResult.Failure(BackupCodecError.MalformedDocument)
        }
        // Versions that use canonical package days must pass the envelope's own check. Older
        // versions instead have their package usage tombstones stripped.
        return if (BackupEnvelope.usesCanonicalPackageDays(actualVersion)) {
            if (decodedEnvelope.hasCanonicalPackageDays()) {
                BackupCodecResult.Success(decodedEnvelope)
            } else {
                BackupCodecResult.Failure(BackupCodecError.MalformedDocument)
            }
        } else {
            BackupCodecResult.Success(decodedEnvelope.withoutPackageUsageTombstones())
        }
    }

    fun encode(envelope: BackupEnvelope): BackupCodecResult<String> {
        // Only schema version 3 is written.
        if (envelope.schemaVersion != BackupEnvelope.CURRENT_SCHEMA_VERSION) {
            return BackupCodecResult.Failure(BackupCodecError.UnsupportedSchemaVersion(envelope.schemaVersion))
        }

        return try {
            // Building a JsonElement first lets keys be sorted at every level, so equal envelopes
            // yield identical text.
            val encodedObject = structuralJson.encodeToJsonElement(BackupEnvelope.serializer(), envelope)
            BackupCodecResult.Success(outputJson.encodeToString(encodedObject.sortedKeysRecursively()))
        } catch (e: SerializationException) {
            BackupCodecResult.Failure(BackupCodecError.EncodingFailed)
        } catch (e: IllegalArgumentException) {
            BackupCodecResult.Failure(BackupCodecError.EncodingFailed)
        }
    }

    fun encodeTo(
        envelope: BackupEnvelope,
        destination: OutputStream,
        cancellationCheckpoint: () -> Unit = {},
    ): BackupCodecResult<Unit> {
        if (envelope.schemaVersion != BackupEnvelope.CURRENT_SCHEMA_VERSION) {
            return BackupCodecResult.Failure(BackupCodecError.UnsupportedSchemaVersion(envelope.schemaVersion))
        }
        // The checkpoint runs before and after writing, and the wrapping stream gets the same
        // checkpoint. Anything it throws, other than the two caught types, reaches the caller, as
        // do stream write errors. Keys are not sorted on this path.
        return try {
            cancellationCheckpoint()
            outputJson.encodeToStream(
                serializer = BackupEnvelope.serializer(),
                value = envelope,
                stream = CancellationAwareOutputStream(destination, cancellationCheckpoint),
            )
            cancellationCheckpoint()
            BackupCodecResult.Success(Unit)
        } catch (e: SerializationException) {
            BackupCodecResult.Failure(BackupCodecError.EncodingFailed)
        } catch (e: IllegalArgumentException) {
            BackupCodecResult.Failure(BackupCodecError.EncodingFailed)
        }
    }

    /**
     * Parsing is strict JSON and ignores unknown keys, which lets the version probe read just
     * schemaVersion. Null or missing values are not replaced by defaults, and encoding leaves out
     * nulls and default values.
     */
    private val structuralJson = Json {
        ignoreUnknownKeys = true
        isLenient = false
        coerceInputValues = false
        explicitNulls = false
        encodeDefaults = false
    }

    /**
     * Keeps every setting of structuralJson and adds pretty printing with a two-space indent.
     */
    private val outputJson = Json(structuralJson) {
        prettyPrint = true
        prettyPrintIndent = "  "
    }
}
