package app.velvitix.feature.selfupdate

/**
 * Где мы во flow обновления. Transport-free и Android-free: живёт в чистой feature-модели.
 */
public sealed interface SelfUpdatePhase {
    /** Исходное состояние: проверка ещё не делалась. */
    public data object Idle : SelfUpdatePhase

    /** Идёт проверка обновлений. */
    public data object Checking : SelfUpdatePhase

    /** На сервере версия новее установленной. */
    public data class Available(
        val update: AvailableUpdate,
    ) : SelfUpdatePhase

    /** Сервер считает установленную версию актуальной. */
    public data object UpToDate : SelfUpdatePhase

    /**
     * APK качается. [totalBytes] null, если размер неизвестен — тогда индикатор бесконечный.
     */
    public data class Downloading(
        val update: AvailableUpdate,
        val receivedBytes: Long,
        val totalBytes: Long?,
    ) : SelfUpdatePhase {
        /** Прогресс 0..1, либо null, если размер неизвестен или не больше нуля (бесконечный индикатор). */
        val progressFraction: Float?
            get() = totalBytes?.takeIf { it > 0 }?.let { (receivedBytes.toDouble() / it).coerceIn(0.0, 1.0).toFloat() }

        /** Целые проценты (0..100) для подписи под индикатором; null — размер неизвестен. */
        val progressPercent: Int?
            get() = progressFraction?.let { (it * 100).toInt().coerceIn(0, 100) }
    }

    /** Проверка скачанного APK. */
    public data class Verifying(
        val update: AvailableUpdate,
    ) : SelfUpdatePhase

    /** Ждём разрешения на установку неизвестных приложений. */
    public data class AwaitingInstallPermission(
        val update: AvailableUpdate,
    ) : SelfUpdatePhase

    /** Установка запущена — ждём системный установщик. */
    public data class Installing(
        val update: AvailableUpdate,
    ) : SelfUpdatePhase

    /** Ждём подтверждения установки. */
    public data class AwaitingInstallConfirmation(
        val update: AvailableUpdate,
        val confirmation: SelfUpdateInstallConfirmation,
    ) : SelfUpdatePhase

    /** Ошибка; [update] — null, если обновление неизвестно. */
    public data class Failed(
        val update: AvailableUpdate?,
        val failure: SelfUpdateFailure,
    ) : SelfUpdatePhase
}
