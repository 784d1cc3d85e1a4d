/*
 * Pulls the release out of any phase, so callers such as the UI state can read it without matching
 * each phase. Phases without a release give null, and Failed passes on its own update, which may
 * be null.
 */
package app.velvitix.feature.selfupdate

/** Доступный релиз, если обновление вообще есть; Idle/Checking/UpToDate — null, Failed — его update (может быть null). */
internal val SelfUpdatePhase.update: AvailableUpdate?
    get() =
        when (this) {
            // The when is used as a value over a sealed interface, so it must be exhaustive:
            // adding a new phase will not compile until it is mapped here.
            SelfUpdatePhase.Idle,
            SelfUpdatePhase.Checking,
            SelfUpdatePhase.UpToDate,
            -> null

            is SelfUpdatePhase.Available -> update
            is SelfUpdatePhase.Downloading -> update
            is SelfUpdatePhase.Verifying -> update
            is SelfUpdatePhase.AwaitingInstallPermission -> update
            is SelfUpdatePhase.Installing -> update
            is SelfUpdatePhase.AwaitingInstallConfirmation -> update
            is SelfUpdatePhase.Failed -> update
        }
