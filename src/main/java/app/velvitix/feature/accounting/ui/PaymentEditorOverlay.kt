/*
 * Names which picker overlay is open over the payment editor; None means no overlay is shown.
 */
package app.velvitix.feature.accounting.ui

sealed interface PaymentEditorOverlay {
    data object None : PaymentEditorOverlay

    data object DatePicker : PaymentEditorOverlay

    data object TimePicker : PaymentEditorOverlay

    data object ContextPicker : PaymentEditorOverlay
}
