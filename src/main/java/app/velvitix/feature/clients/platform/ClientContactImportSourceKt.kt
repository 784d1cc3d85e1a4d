/*
 * A fallback source whose read ignores the selection and always returns DataUnavailable.
 */
@file:JvmName("ClientContactImportSourceKt")

package app.velvitix.feature.clients.platform

val unavailableClientContactImportSource: ClientContactImportSource = ClientContactImportSource {
    ClientContactImportReadResult.DataUnavailable
}
