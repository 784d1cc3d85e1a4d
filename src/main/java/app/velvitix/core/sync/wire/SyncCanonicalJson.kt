/*
 * Parses sync wire bodies into JSON trees and writes trees back out as canonical text or UTF-8
 * bytes. parse decodes with the default Json, turns decoding failures into MALFORMED_JSON, then
 * walks the tree and rejects the first non-string scalar that is not a boolean or plain integer.
 * encode recurses through the tree with sorted keys and no whitespace, and refuses null and
 * non-integer scalars.
 */
package app.velvitix.core.sync.wire

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Wire-only JSON handling. Parsed bodies are rejected when they contain
 * non-integer numbers, and encoding writes object keys in sorted order with
 * no whitespace so that the output is canonical.
 */
object SyncCanonicalJson {
    private val strictJson: Json = Json.Default
    /**
     * Matches an optional minus sign followed by either 0 or digits without a leading zero, so
     * "-12" passes while "012", "1.0" and "1e3" fail.
     */
    private val CANONICAL_INTEGER: Regex = Regex("^-?(?:0|[1-9][0-9]*)$")

    fun parse(body: String, path: String): JsonElement {
        val parsed = try {
            strictJson.parseToJsonElement(body)
        } catch (e: SerializationException) {
            throw SyncWireException(SyncWireException.Reason.MALFORMED_JSON, path)
        }
        rejectFloatingPoint(parsed, path)
        return parsed
    }

    fun encode(element: JsonElement): String = buildString { write(element, this) }

    fun encodeToBytes(element: JsonElement): ByteArray = encode(element).toByteArray(Charsets.UTF_8)

    private fun rejectFloatingPoint(element: JsonElement, path: String) {
        // Paths grow as the walk descends, e.g. path "body" with key "items" and index 2 reports
        // "body.items[2]".
        when (element) {
            is JsonObject -> element.forEach { (key, value) -> rejectFloatingPoint(value, "$path.$key") }
            is JsonArray -> element.forEachIndexed { index, value -> rejectFloatingPoint(value, "$path[$index]") }
            // JsonNull is itself a JsonPrimitive, so it must be matched first.
            JsonNull -> Unit
            is JsonPrimitive -> {
                // content of a non-string primitive is its raw literal, so 1.5 is rejected while
                // the quoted string "1.5" passes.
                if (!element.isString && !isCanonicalJsonScalar(element.content)) {
                    throw SyncWireException(SyncWireException.Reason.INVALID_NUMBER, path)
                }
            }
        }
    }

    private fun isCanonicalJsonScalar(value: String): Boolean {
        return value == "true" || value == "false" || CANONICAL_INTEGER.matches(value)
    }

    private fun write(element: JsonElement, builder: StringBuilder) {
        when (element) {
            is JsonObject -> {
                builder.append('{')
                // Keys sort in String natural order, so {"b":1,"a":2} is written as {"a":2,"b":1},
                // which gives equal trees identical output.
                element.keys.sorted().forEachIndexed { index, key ->
                    if (index > 0) {
                        builder.append(',')
                    }
                    writeString(key, builder)
                    builder.append(':')
                    write(element.getValue(key), builder)
                }
                builder.append('}')
            }
            is JsonArray -> {
                builder.append('[')
                element.forEachIndexed { index, value ->
                    if (index > 0) {
                        builder.append(',')
                    }
                    write(value, builder)
                }
                builder.append(']')
            }
            is JsonNull -> throw SyncWireException(SyncWireException.Reason.UNEXPECTED_SHAPE, "encode")
            is JsonPrimitive -> {
                if (element.isString) {
                    writeString(element.content, builder)
                } else {
                    val raw = element.content
                    // This repeats the parse-time check, so encoded output holds only true, false
                    // or integers even for trees built in code.
                    if (!isCanonicalJsonScalar(raw)) {
                        throw SyncWireException(SyncWireException.Reason.INVALID_NUMBER, "encode")
                    }
                    builder.append(raw)
                }
            }
        }
    }

    private fun writeString(value: String, builder: StringBuilder) {
        builder.append('"')
        value.forEach { character ->
            when {
                character == '"' -> builder.append("\\\"")
                character == '\\' -> builder.append("\\\\")
                character == '\n' -> builder.append("\\n")
                character == '\r' -> builder.append("\\r")
                character == '\t' -> builder.append("\\t")
                character == '\b' -> builder.append("\\b")
                character == '\u000C' -> builder.append("\\f")
                character.code < 0x20 -> builder.append("\\u").append(character.code.toString(16).padStart(4, '0'))
                else -> builder.append(character)
            }
        }
        builder.append('"')
    }
}
