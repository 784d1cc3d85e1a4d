package app.velvitix.feature.account.ui

/** Aviso efímero de la superficie de cuenta. */
data class AccountToast(
    val id: Long,
    val message: AccountUiMessage,
    val style: AccountFeedbackStyle,
)
