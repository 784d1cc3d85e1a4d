package app.velvitix.feature.selfupdate

/**
 * Версия, которую держит feature, — намеренно минимальная: код версии и необязательное имя.
 */
public data class SelfUpdateVersion(
    val versionCode: Long,
    val versionName: String?,
) {
    /**
     * Текстовая подпись версии — «1.2.3 (110)», либо голый код «110», если имени нет.
     */
    val label: String
        get() = versionName?.let { "$it ($versionCode)" } ?: versionCode.toString()
}
