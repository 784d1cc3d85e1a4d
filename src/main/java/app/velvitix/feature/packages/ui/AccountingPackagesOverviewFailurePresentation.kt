/*
 * Maps each overview read failure to both a user-facing presentation and a one-line log text. Both
 * functions are when expressions, so each needs a branch for any new failure case.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.R
import app.velvitix.core.common.logging.logDescription
import app.velvitix.core.data.mapper.logDescription
import app.velvitix.core.presentation.failure.ReadFailureKind
import app.velvitix.core.presentation.failure.ReadFailurePresentation

/**
 * Stored-data errors and database reads use the shared presentations. An invalid projection uses
 * the support-only form tagged PACKAGES_PROJECTION, with its own title.
 */
internal fun AccountingPackagesOverviewReadFailure.presentation(): ReadFailurePresentation =
    when (this) {
        is AccountingPackagesOverviewReadFailure.InvalidStoredData ->
            ReadFailurePresentation.invalidStoredData(error)
        AccountingPackagesOverviewReadFailure.DatabaseRead ->
            ReadFailurePresentation.databaseRead()

        is AccountingPackagesOverviewReadFailure.InvalidProjection ->
            ReadFailurePresentation.supportOnly(
                kind = ReadFailureKind.PACKAGES_PROJECTION,
                titleRes = R.string.read_failure_packages_projection_title
            )
    }

/**
 * Each log line starts with a kind tag. For an invalid projection, only the reason's class name is
 * logged, not its contents.
 */
internal fun AccountingPackagesOverviewReadFailure.logDescription(cause: Throwable?): String =
    when (this) {
        is AccountingPackagesOverviewReadFailure.InvalidStoredData ->
            "kind=InvalidStoredData ${error.logDescription()}"

        // DatabaseRead holds no data, so its text comes only from the cause passed in, which may
        // be null.
        AccountingPackagesOverviewReadFailure.DatabaseRead ->
            "kind=DatabaseRead ${cause.logDescription()}"

        is AccountingPackagesOverviewReadFailure.InvalidProjection ->
            "kind=InvalidProjection reason=${reason::class.simpleName}"
    }
