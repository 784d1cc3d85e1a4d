/*
 * Connects the picker to the AndroidX activity result API. createIntent builds the launch intent
 * for this device. parseResult works out the mode from the running SDK level, which matches the
 * choice made at launch, and then validates the result.
 */
package app.velvitix.feature.clients.platform

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract

object AndroidClientContactPickerContract : ActivityResultContract<Unit, ClientContactPickerResult>() {
    override fun createIntent(context: Context, input: Unit): Intent =
        AndroidClientContactPicker.createLaunchRequest().intent

    override fun parseResult(resultCode: Int, intent: Intent?): ClientContactPickerResult =
        AndroidClientContactPicker.parseResult(
            mode = AndroidClientContactPicker.modeForApiLevel(Build.VERSION.SDK_INT),
            resultCode = resultCode,
            resultData = intent,
        )
}
