/*
 * Holds a preview composable that renders the app with the preview clients presenter and a zone
 * provider fixed to one time zone; remember keeps a single provider across recompositions.
 */
package app.velvitix.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.velvitix.core.common.time.ZoneIdProvider
import java.time.ZoneId

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsVelvitixAppKt {
    val `lambda-1`: @Composable (() -> Unit) = {
        val previewZoneIdProvider = remember { ZoneIdProvider { ZoneId.of("Europe/Moscow") } }
        VelvitixApp(
            clientsPresenter = PreviewClientsPresenter,
            zoneIdProvider = previewZoneIdProvider
        )
    }
}
