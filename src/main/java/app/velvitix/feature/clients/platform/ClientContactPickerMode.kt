/*
 * Lists the two ways a contact picker can be launched.
 */
package app.velvitix.feature.clients.platform

enum class ClientContactPickerMode {
    PRIVACY_PRESERVING_MULTIPLE,
    LEGACY_SINGLE_PHONE,
}
