/*
 * Records one contact's phone decision: still undecided, import without a phone, or use the phone
 * at a given index.
 */
package app.velvitix.feature.clients.ui

sealed interface ClientContactPhoneChoice {
    data object Unresolved : ClientContactPhoneChoice

    data object WithoutPhone : ClientContactPhoneChoice

    data class Phone(val index: Int) : ClientContactPhoneChoice

    val isUnresolved: Boolean
        get() = this == Unresolved
}
