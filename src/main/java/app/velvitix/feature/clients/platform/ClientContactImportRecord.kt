/*
 * One contact read for import, with raw phone and birthday strings.
 */
package app.velvitix.feature.clients.platform

data class ClientContactImportRecord(
    val displayName: String,
    val phoneNumbers: List<String>,
    val birthdayValues: List<String>,
)
