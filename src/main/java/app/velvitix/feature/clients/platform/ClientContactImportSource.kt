/*
 * Reads contacts for a picker selection, suspending until a result is ready.
 */
package app.velvitix.feature.clients.platform

fun interface ClientContactImportSource {
    suspend fun read(selection: ClientContactPickerSelection): ClientContactImportReadResult
}
