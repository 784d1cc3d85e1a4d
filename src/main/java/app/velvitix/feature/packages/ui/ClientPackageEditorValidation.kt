/*
 * Lists the validation and save-failure outcomes the package editor can report.
 */
package app.velvitix.feature.packages.ui

enum class ClientPackageEditorValidation {
    TITLE_REQUIRED,
    INVALID_PRICE,
    INVALID_DATE_RANGE,
    CREATE_FAILED,
    SAVE_FAILED,
}
