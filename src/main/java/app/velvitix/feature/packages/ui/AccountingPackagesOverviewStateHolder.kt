package app.velvitix.feature.packages.ui

/** Reduces load events without losing the last valid projection. */
internal fun reduceAccountingPackagesOverviewState(
  previousState: AccountingPackagesOverviewUiState,
  load: AccountingPackagesOverviewLoad,
): AccountingPackagesOverviewUiState =
    when (load) {
      // A reload over existing content becomes Refreshing; bare Loading appears only with no
      // content yet. Failures likewise keep the last content as previous.
      AccountingPackagesOverviewLoad.Loading ->
          previousState.contentOrNull?.let(AccountingPackagesOverviewUiState::Refreshing)
              ?: AccountingPackagesOverviewUiState.Loading

      is AccountingPackagesOverviewLoad.Ready ->
          AccountingPackagesOverviewUiState.Ready(load.content)

      is AccountingPackagesOverviewLoad.Failed ->
          AccountingPackagesOverviewUiState.Failed(
              failure = load.failure,
              previous = previousState.contentOrNull,
          )
    }
