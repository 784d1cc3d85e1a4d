package app.velvitix.feature.packages.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import app.velvitix.feature.packages.domain.ClientPackageUsageDetail

// One lazy row per usage entry, keyed by the given key function.
internal fun LazyListScope.usageRows(
    details: List<ClientPackageUsageDetail>,
    key: (ClientPackageUsageDetail) -> Any,
    formatter: ClientPackageDetailFormatter,
) {
    // Keys must be unique within details, or Compose lazy lists throw. On Android they must also
    // be saveable in a Bundle.
    items(details, key = key) { detail ->
        UsageRow(detail, formatter)
    }
}
