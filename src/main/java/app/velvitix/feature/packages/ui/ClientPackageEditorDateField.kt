/*
 * Names the three package dates that the editor can pick.
 */
package app.velvitix.feature.packages.ui

enum class ClientPackageEditorDateField
{
    PURCHASED_AT,
    STARTS_AT,
    EXPIRES_AT,
}
