/*
 * Describes an importable contact and derives its first phone choice from its number count.
 */
package app.velvitix.feature.clients.domain

data class ClientContactImportCandidate(
    val name: String,
    val phoneNumbers: List<String>,
    val birthday: ClientContactImportBirthday? = null,
) {
    val initiallySelectedPhone: String?
        get() = phoneNumbers.singleOrNull()
    /**
     * Zero numbers also counts as resolved, with no phone preselected.
     */
    val isPhoneSelectionInitiallyResolved: Boolean
        get() = phoneNumbers.size <= 1
}
