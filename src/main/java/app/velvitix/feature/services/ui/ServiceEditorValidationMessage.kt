/*
 * Messages the Ready editor state may carry, cleared by any draft edit.
 */
package app.velvitix.feature.services.ui

enum class ServiceEditorValidationMessage {
    INVALID_PRICE,
    SAVE_FAILED,
}
