/*
 * Renders three Compose previews of VelvitixTheme (light, dark, and light at a 1.3 font scale),
 * and each wraps the same sample content, so differences between them come only from the theme
 * argument and the preview settings. The shared content shows typography samples, four status
 * badges and two color-role swatches, all spaced with VelvitixSpacing. Nothing is stored; every
 * composable reads colors, shapes and type from MaterialTheme while composing, so what it shows
 * depends on the enclosing VelvitixTheme call.
 */
package app.velvitix.core.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

/**
 * backgroundColor only fills the preview canvas behind the Surface. The theme's colors come from
 * VelvitixTheme(darkTheme = …).
 */
@Preview(
    name = "VelvitixTheme - light",
    showBackground = true,
    backgroundColor = 0xFFFFFBFE,
)
@Composable
private fun VelvitixThemeLightPreview() {
    VelvitixTheme(darkTheme = false) {
        VelvitixThemePreviewContent()
    }
}

@Preview(
    name = "VelvitixTheme - dark",
    showBackground = true,
    backgroundColor = 0xFF1C1B1F,
)
@Composable
private fun VelvitixThemeDarkPreview() {
    VelvitixTheme(darkTheme = true) {
        VelvitixThemePreviewContent()
    }
}

/**
 * No backgroundColor is set, so the canvas uses the tool's default; fontScale 1.3 scales sp text,
 * so a 16sp style renders at about 20.8sp, which shows whether the rows and badges still fit.
 */
@Preview(
    name = "VelvitixTheme - large font",
    showBackground = true,
    fontScale = 1.3f,
)
@Composable
private fun VelvitixThemeLargeFontPreview() {
    VelvitixTheme(darkTheme = false) {
        VelvitixThemePreviewContent()
    }
}

@Composable
private fun VelvitixThemePreviewContent() {
    // Surface's default contentColor is contentColorFor(background), so the Text children below,
    // which pass no color, take the theme's onBackground color.
    Surface(
        color = MaterialTheme.colorScheme.background,
    ) {
        // padding comes before fillMaxWidth, so the column still spans the full width while its
        // children sit inset by the medium spacing; spacedBy adds the small gap only between
        // children, not before the first or after the last.
        Column(
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            modifier = Modifier
                .padding(VelvitixSpacing.medium)
                .fillMaxWidth(),
        ) {
            Text(
                text = "Noto Sans",
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Start,
            )
            // copy overrides only fontWeight and keeps the rest of bodyLarge, so the three weight
            // samples differ in weight alone and not in size or family.
            Text(
                text = "Weight 400",
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontWeight = FontWeight.Normal,
                ),
                textAlign = TextAlign.End,
            )
            Text(
                text = "Weight 500",
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontWeight = FontWeight.Medium,
                ),
                textAlign = TextAlign.Start,
            )
            Text(
                text = "Weight 700",
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontWeight = FontWeight.Bold,
                ),
                textAlign = TextAlign.End,
            )
            Text(
                text = "Key values 5,000 60",
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Start,
            )
            StatusPreviewRow()
            ColorRolePreviewRow()
        }
    }
}

@Composable
private fun StatusPreviewRow() {
    // The status palette is read once here, and each badge receives its own container and content
    // pair for one status.
    val statusColors = MaterialTheme.velvitixStatusColors

    // Two rows of two badges cover the four statuses; stacking them keeps each row narrower than a
    // single row of four.
    Column(
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            verticalAlignment = Alignment.Top,
        ) {
            StatusPreviewBadge(
                label = "Готово",
                colors = statusColors.success,
            )
            StatusPreviewBadge(
                label = "Внимание",
                colors = statusColors.warning,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            verticalAlignment = Alignment.Top,
        ) {
            StatusPreviewBadge(
                label = "Инфо",
                colors = statusColors.info,
            )
            StatusPreviewBadge(
                label = "Нейтрально",
                colors = statusColors.neutral,
            )
        }
    }
}

@Composable
private fun ColorRolePreviewRow() {
    // Both swatches use weight(1f), so they split the width left after the gap equally; a 300dp
    // row with an 8dp gap gives each swatch 146dp.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
        verticalAlignment = Alignment.Top,
    ) {
        ColorRolePreview(
            label = "Основной",
            background = MaterialTheme.colorScheme.primary,
            content = MaterialTheme.colorScheme.onPrimary,
            modifier = Modifier.weight(1f),
        )
        ColorRolePreview(
            label = "Ошибка",
            background = MaterialTheme.colorScheme.error,
            content = MaterialTheme.colorScheme.onError,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * The modifier parameter lets the caller pass a RowScope weight; the swatch's Surface fills with
 * background and supplies content as the content color for the label.
 */
@Composable
private fun ColorRolePreview(
    label: String,
    background: Color,
    content: Color,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = background,
        contentColor = content,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(VelvitixSpacing.small),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * The colors value supplies both the fill and the text color, so a badge is always drawn as a
 * matched container and content pair.
 */
@Composable
private fun StatusPreviewBadge(
    label: String,
    colors: VelvitixStatusColor,
) {
    Surface(
        shape = MaterialTheme.shapes.large,
        color = colors.container,
        contentColor = colors.onContainer,
    ) {
        // The horizontal padding is small and the vertical padding xSmall, so the label gets less
        // space above and below than on its sides.
        Text(
            text = label,
            modifier = Modifier.padding(
                horizontal = VelvitixSpacing.small,
                vertical = VelvitixSpacing.xSmall,
            ),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
