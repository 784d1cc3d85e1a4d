/*
 * Runs one sync flush as WorkManager work through the application's sync components; any outcome
 * but cancellation reports success, so it is never retried.
 */
package app.velvitix.app.environment

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

public class SyncBackgroundFlushWorker(
  context: Context,
  parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
  override suspend fun doWork(): ListenableWorker.Result {
    // No owner or coordinator means there is nothing to flush.
    val coordinator = (applicationContext as? SyncComponentsOwner)?.syncComponents?.coordinator
      ?: return ListenableWorker.Result.success()
    return try {
      coordinator.runBackgroundFlush()
      ListenableWorker.Result.success()
    } catch (error: CancellationException) {
      // Rethrown so cancellation stops the worker rather than counting as success.
      throw error
    } catch (_: Exception) {
      // A failed flush is not retried; the next trigger will try again.
      ListenableWorker.Result.success()
    }
  }
}
