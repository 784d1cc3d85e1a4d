/*
 * Names the two form disclosure kinds, Picker and Navigation, for callers to switch on.
 */
package app.velvitix.core.designsystem

enum class VelvitixFormDisclosure {
    Picker,
    Navigation,
}
