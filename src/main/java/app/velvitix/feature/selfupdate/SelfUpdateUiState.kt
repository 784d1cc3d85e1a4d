package app.velvitix.feature.selfupdate

/**
 * Состояние экрана обновления. [installedVersion] — что реально стоит на устройстве,
 * [phase] — где мы во flow ([SelfUpdatePhase]), [dismissedVersionCode] — код версии, чей баннер
 * скрыли.
 */
public data class SelfUpdateUiState(
    val installedVersion: SelfUpdateVersion,
    val phase: SelfUpdatePhase = SelfUpdatePhase.Idle,
    val dismissedVersionCode: Long? = null,
) {
    /** Доступный релиз, если обновление вообще есть (`phase` несёт его всё время доступности). */
    val update: AvailableUpdate?
        get() = phase.update

    /**
     * Показывать ли баннер: доступно обновление, которое пользователь не закрыл, и фаза — не ошибка
     * проверки ([SelfUpdateFailure.CHECK]).
     */
    val showsTodayBanner: Boolean
        get() {
            val update = update ?: return false
            // Null never matches, and dismissal covers one version code, so a newer release shows
            // again.
            if (update.version.versionCode == dismissedVersionCode) return false
            // Only a check failure hides it; other failures keep the banner.
            return !(phase is SelfUpdatePhase.Failed && phase.failure == SelfUpdateFailure.CHECK)
        }
}
