package app.velvitix.feature.clients.domain

/** Decimal digits of a phone number, keeping a leading '+' when present. */
@JvmInline
value class ClientPhoneTarget(val value: String) {
    companion object {
        fun from(phone: String?): ClientPhoneTarget? {
            val digits = phone?.decimalDigits().orEmpty()
            // No digits means no target, even if the input had a '+'.
            if (digits.isEmpty()) return null
            // '+' is checked only after trimming, so " +1 555" gives "+1555". A '+' anywhere else
            // is dropped.
            return ClientPhoneTarget((if (phone?.trimClientWhitespace()?.startsWith('+') == true) "+" else "") + digits)
        }
    }
}
