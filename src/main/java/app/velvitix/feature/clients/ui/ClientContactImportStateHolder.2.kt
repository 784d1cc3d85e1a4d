package app.velvitix.feature.clients.ui

// Whether this choice is still consistent with the contact's phone numbers.
private fun ClientContactPhoneChoice.isValidFor(phoneNumbers: List<String>): Boolean =
    when (this) {
        // Unresolved is only valid with two or more numbers; otherwise nothing is left to choose.
        ClientContactPhoneChoice.Unresolved -> phoneNumbers.size > 1
        ClientContactPhoneChoice.WithoutPhone -> true
        is ClientContactPhoneChoice.Phone -> index in phoneNumbers.indices
    }
