/*
 * Folds one scheduling SourceUpdate into the retained source by delegating to
 * RetainedSource.reduce, returning the new retained source.
 */
package app.velvitix.feature.today.ui

internal class SchedulingSourceReducer {
    operator fun invoke(
        source: RetainedSource<TodayStateHolder.TodaySchedulingAggregate>,
        update: SourceUpdate<TodayStateHolder.TodaySchedulingAggregate>,
    ): RetainedSource<TodayStateHolder.TodaySchedulingAggregate> = source.reduce(update)
}
