/*
 * Builds the Material typography from one variable font resource registered at four weights. Every
 * style shares that font family and tabular figures, and the styles differ only in size, line
 * height and weight. A TextStyle extension derives step-based auto-sizing bounds from a style's
 * own font size.
 */
package app.velvitix.core.designsystem

import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Typography
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.velvitix.R

/**
 * Every weight reuses the same font file. The variation setting moves its weight axis to the
 * requested value, such as 600 for SemiBold, so the glyphs render at that weight.
 */
@OptIn(ExperimentalTextApi::class)
private fun interFont(weight: FontWeight): Font = Font(
    resId = R.font.inter_variable,
    weight = weight,
    variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)),
)

/**
 * Only these four weights are registered; they cover every weight used in VelvitixTypography.
 */
private val VelvitixFontFamily = FontFamily(
    interFont(FontWeight.Normal),
    interFont(FontWeight.Medium),
    interFont(FontWeight.SemiBold),
    interFont(FontWeight.Bold),
)

/**
 * OpenType `tnum` feature: every Velvitix text style renders with tabular figures.
 */
internal const val TABULAR_FIGURES = "tnum"

/**
 * Each style sets tnum, so digits share one advance width and columns of numbers line up.
 */
private fun velvitixTextStyle(
    fontSize: Int,
    lineHeight: Int,
    fontWeight: FontWeight = FontWeight.Normal,
): TextStyle = TextStyle(
    fontSize = fontSize.sp,
    fontWeight = fontWeight,
    fontFamily = VelvitixFontFamily,
    fontFeatureSettings = TABULAR_FIGURES,
    lineHeight = lineHeight.sp,
)

/**
 * Enables automatic shrinking of a text from its font size down to
 * [minScale] times that size, in steps of 0.5sp.
 */
fun TextStyle.shrinkTo(minScale: Float): TextAutoSize = TextAutoSize.StepBased(
    minFontSize = fontSize * minScale,
    maxFontSize = fontSize,
    stepSize = VELVITIX_AUTO_SIZE_STEP,
)

/**
 * With shrinkTo(0.8f) on bodyMedium, text steps down from 16sp to no less than 12.8sp in 0.5sp
 * steps.
 */
private val VELVITIX_AUTO_SIZE_STEP = 0.5.sp

/**
 * Several Material slots share a size, such as displayMedium and headlineLarge at 28/34sp. Only
 * the title and label styles set a heavier weight.
 */
val VelvitixTypography = Typography(
    // Velvitix Title and Body scale; M3-only styles map to the closest.
    displayLarge = velvitixTextStyle(fontSize = 34, lineHeight = 41),
    displayMedium = velvitixTextStyle(fontSize = 28, lineHeight = 34),
    displaySmall = velvitixTextStyle(fontSize = 22, lineHeight = 28),
    headlineLarge = velvitixTextStyle(fontSize = 28, lineHeight = 34),
    headlineMedium = velvitixTextStyle(fontSize = 22, lineHeight = 28),
    headlineSmall = velvitixTextStyle(fontSize = 20, lineHeight = 25),
    titleLarge = velvitixTextStyle(fontSize = 17, lineHeight = 22, fontWeight = FontWeight.SemiBold),
    titleMedium = velvitixTextStyle(fontSize = 16, lineHeight = 21, fontWeight = FontWeight.Medium),
    titleSmall = velvitixTextStyle(fontSize = 15, lineHeight = 20, fontWeight = FontWeight.Medium),
    bodyLarge = velvitixTextStyle(fontSize = 17, lineHeight = 22),
    bodyMedium = velvitixTextStyle(fontSize = 16, lineHeight = 21),
    bodySmall = velvitixTextStyle(fontSize = 15, lineHeight = 20),
    labelLarge = velvitixTextStyle(fontSize = 15, lineHeight = 20, fontWeight = FontWeight.SemiBold),
    labelMedium = velvitixTextStyle(fontSize = 13, lineHeight = 18, fontWeight = FontWeight.Medium),
    labelSmall = velvitixTextStyle(fontSize = 11, lineHeight = 13, fontWeight = FontWeight.Medium),
)
