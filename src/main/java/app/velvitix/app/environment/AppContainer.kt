package app.velvitix.app.environment

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import app.velvitix.feature.reminders.UnclosedAppointmentReminderAlarmScheduler
import java.time.Instant

// Scheduler that ignores all requests.
private val InertReminderAlarmScheduler =
    object : UnclosedAppointmentReminderAlarmScheduler {
        override fun schedule(deliveryAt: Instant) {
        }

        override fun cancel() {
        }
    }

/**
 * A missing package or a denied lookup gives null fields instead of throwing.
 */
internal fun Context.installedAppVersion(): InstalledAppVersion =
    try {
        val packageInfo: PackageInfo =
            if (Build.VERSION.SDK_INT >= 33) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }

        InstalledAppVersion(
            versionName = packageInfo.versionName,
            buildNumber = packageInfo.compatibleVersionCode().toString(),
        )
    } catch (error: PackageManager.NameNotFoundException) {
        InstalledAppVersion(versionName = null, buildNumber = null)
    } catch (error: SecurityException) {
        InstalledAppVersion(versionName = null, buildNumber = null)
    }

private fun PackageInfo.compatibleVersionCode(): Long {
    // longVersionCode exists from P on. Before P, the int versionCode is widened to Long.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        longVersionCode
    } else {
        @Suppress("DEPRECATION")
        versionCode.toLong()
    }
}
