/*
 * Runs Sha256FileDigest.matches for the APK against the update's sha256Hex on the given
 * dispatcher, suspending the caller until it returns.
 */
package app.velvitix.feature.selfupdate

import app.velvitix.feature.selfupdate.domain.Sha256FileDigest

import java.io.File

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

private suspend fun verifyDownload(
    apk: File,
    update: AvailableUpdate,
    dispatcher: CoroutineDispatcher,
): Boolean = withContext(dispatcher) { Sha256FileDigest.matches(apk, update.sha256Hex) }
