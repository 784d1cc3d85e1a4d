/*
 * Deletes a downloaded APK on the given dispatcher and returns File.delete's result.
 */
package app.velvitix.feature.selfupdate

import java.io.File

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

private suspend fun deleteDownload(apk: File, dispatcher: CoroutineDispatcher): Boolean =
    withContext(dispatcher) { apk.delete() }
