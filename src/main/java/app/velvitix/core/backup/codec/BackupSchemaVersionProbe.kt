/*
 * Captures only schemaVersion, as a raw JSON element, so any JSON value decodes.
 */
package app.velvitix.core.backup.codec

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class BackupSchemaVersionProbe(val schemaVersion: JsonElement)
