/*
 * Defines the app's light and dark Material 3 colour schemes, plus four extra palettes that
 * ColorScheme has no slot for: status, action, calendar and control. The extra palettes reach
 * composables through static composition locals whose defaults are the light values. The
 * MaterialTheme extension getters at the end read whichever value the nearest provider set. Dark
 * palettes therefore appear only where a CompositionLocalProvider supplies them, and everywhere
 * else callers get the light ones.
 */
package app.velvitix.core.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Primary, secondary and tertiary share one blue (0088FF) and one container pair, so a component
 * that picks secondary or tertiary looks the same as one using primary. Background and
 * surfaceContainer are both F2F2F7, and surfaceVariant equals surfaceContainerHighest (E5E5EA).
 * The inverse roles mirror the other mode: inversePrimary (0091FF) is the dark primary, and
 * inverseSurface (1C1C1E) is the dark surface.
 */
val VelvitixLightColorScheme = lightColorScheme(
    primary = Color(0xFF0088FF),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD9ECFF),
    onPrimaryContainer = Color(0xFF003B73),
    secondary = Color(0xFF0088FF),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD9ECFF),
    onSecondaryContainer = Color(0xFF003B73),
    tertiary = Color(0xFF0088FF),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFD9ECFF),
    onTertiaryContainer = Color(0xFF003B73),
    error = Color(0xFFFF383C),
    onError = Color.White,
    errorContainer = Color(0xFFFFE5E3),
    onErrorContainer = Color(0xFF7A0C06),

    background = Color(0xFFF2F2F7),
    onBackground = Color.Black,
    surface = Color.White,
    onSurface = Color.Black,
    surfaceVariant = Color(0xFFE5E5EA),
    onSurfaceVariant = Color(0xFF636366),
    surfaceTint = Color(0xFF0088FF),

    outline = Color(0xFF8E8E93),
    outlineVariant = Color(0xFFC6C6C8),
    scrim = Color(0xFF000000),

    inverseSurface = Color(0xFF1C1C1E),
    inverseOnSurface = Color(0xFFF2F2F7),
    inversePrimary = Color(0xFF0091FF),

    surfaceDim = Color(0xFFD1D1D6),
    surfaceBright = Color.White,
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF9F9FB),
    surfaceContainer = Color(0xFFF2F2F7),
    surfaceContainerHigh = Color(0xFFEDEDF2),
    surfaceContainerHighest = Color(0xFFE5E5EA),

    primaryFixed = Color(0xFFD9ECFF),
    primaryFixedDim = Color(0xFFB3D9FF),
    onPrimaryFixed = Color(0xFF002E5A),
    onPrimaryFixedVariant = Color(0xFF0056A6),
    secondaryFixed = Color(0xFFD9ECFF),
    secondaryFixedDim = Color(0xFFB3D9FF),
    onSecondaryFixed = Color(0xFF002E5A),
    onSecondaryFixedVariant = Color(0xFF0056A6),
    tertiaryFixed = Color(0xFFD9ECFF),
    tertiaryFixedDim = Color(0xFFB3D9FF),
    onTertiaryFixed = Color(0xFF002E5A),
    onTertiaryFixedVariant = Color(0xFF0056A6),
)

/**
 * The three accent roles again share one blue (0091FF), and inversePrimary is the light primary.
 * Background, surfaceDim and surfaceContainerLowest are all black. Surface equals
 * surfaceContainerLow, and surfaceBright equals surfaceContainerHighest. The twelve fixed roles
 * hold exactly the light scheme's values, so anything drawn with them looks identical in both
 * modes.
 */
val VelvitixDarkColorScheme = darkColorScheme(
    primary = Color(0xFF0091FF),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF17324D),
    onPrimaryContainer = Color(0xFFD6EAFF),
    secondary = Color(0xFF0091FF),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF17324D),
    onSecondaryContainer = Color(0xFFD6EAFF),
    tertiary = Color(0xFF0091FF),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFF17324D),
    onTertiaryContainer = Color(0xFFD6EAFF),
    error = Color(0xFFFF4245),
    onError = Color.White,
    errorContainer = Color(0xFF3F1512),
    onErrorContainer = Color(0xFFFFDAD6),

    background = Color.Black,
    onBackground = Color.White,
    surface = Color(0xFF1C1C1E),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF2C2C2E),
    onSurfaceVariant = Color(0xFFAEAEB2),
    surfaceTint = Color(0xFF0091FF),

    outline = Color(0xFF8E8E93),
    outlineVariant = Color(0xFF48484A),
    scrim = Color(0xFF000000),

    inverseSurface = Color(0xFFF2F2F7),
    inverseOnSurface = Color(0xFF1C1C1E),
    inversePrimary = Color(0xFF0088FF),

    surfaceDim = Color.Black,
    surfaceBright = Color(0xFF3A3A3C),
    surfaceContainerLowest = Color.Black,
    surfaceContainerLow = Color(0xFF1C1C1E),
    surfaceContainer = Color(0xFF242426),
    surfaceContainerHigh = Color(0xFF2C2C2E),
    surfaceContainerHighest = Color(0xFF3A3A3C),

    primaryFixed = Color(0xFFD9ECFF),
    primaryFixedDim = Color(0xFFB3D9FF),
    onPrimaryFixed = Color(0xFF002E5A),
    onPrimaryFixedVariant = Color(0xFF0056A6),
    secondaryFixed = Color(0xFFD9ECFF),
    secondaryFixedDim = Color(0xFFB3D9FF),
    onSecondaryFixed = Color(0xFF002E5A),
    onSecondaryFixedVariant = Color(0xFF0056A6),
    tertiaryFixed = Color(0xFFD9ECFF),
    tertiaryFixedDim = Color(0xFFB3D9FF),
    onTertiaryFixed = Color(0xFF002E5A),
    onTertiaryFixedVariant = Color(0xFF0056A6),
)

/**
 * Each status has an accent, a tinted container and an onContainer colour. In light onContainer is
 * darker than the accent; in dark it is lighter.
 */
val VelvitixLightStatusColors = VelvitixStatusColors(
    success = VelvitixStatusColor(
        accent = Color(0xFF34C759),
        container = Color(0xFFE8F8EC),
        onContainer = Color(0xFF1B6B30),
    ),
    warning = VelvitixStatusColor(
        accent = Color(0xFFFF8D28),
        container = Color(0xFFFFF3E0),
        onContainer = Color(0xFF7A3E00),
    ),
    info = VelvitixStatusColor(
        accent = Color(0xFF0088FF),
        container = Color(0xFFE6F2FF),
        onContainer = Color(0xFF004A99),
    ),
    neutral = VelvitixStatusColor(
        accent = Color(0xFF8E8E93),
        container = Color(0xFFF2F2F7),
        onContainer = Color(0xFF3A3A3C),
    ),
)

/**
 * The info accent is the same literal as the dark primary, and the neutral accent matches the
 * scheme's outline. Both are copied values, not references, so editing the scheme leaves them
 * unchanged, unlike the action colours.
 */
val VelvitixDarkStatusColors = VelvitixStatusColors(
    success = VelvitixStatusColor(
        accent = Color(0xFF30D158),
        container = Color(0xFF12351D),
        onContainer = Color(0xFF6FE58C),
    ),
    warning = VelvitixStatusColor(
        accent = Color(0xFFFF9230),
        container = Color(0xFF3B2500),
        onContainer = Color(0xFFFFB340),
    ),
    info = VelvitixStatusColor(
        accent = Color(0xFF0091FF),
        container = Color(0xFF0E2A45),
        onContainer = Color(0xFF64B5FF),
    ),
    neutral = VelvitixStatusColor(
        accent = Color(0xFF8E8E93),
        container = Color(0xFF2C2C2E),
        onContainer = Color(0xFFD1D1D6),
    ),
)

/**
 * These point at the scheme instead of copying values, so editing primary or error there also
 * changes unfilled and destructive.
 */
val VelvitixLightActionColors = VelvitixActionColors(
    unfilled = VelvitixLightColorScheme.primary,
    destructive = VelvitixLightColorScheme.error,
)

/**
 * This must stay below VelvitixDarkColorScheme, because top-level properties in one file
 * initialize in text order. Reading the scheme before its initializer has run would not yield the
 * colours above.
 */
val VelvitixDarkActionColors = VelvitixActionColors(
    unfilled = VelvitixDarkColorScheme.primary,
    destructive = VelvitixDarkColorScheme.error,
)

/**
 * finishedDay is the same value as this scheme's background (F2F2F7).
 */
val VelvitixLightCalendarColors = VelvitixCalendarColors(
    dayOff = Color(0xFFE5E5EA),
    finishedDay = Color(0xFFF2F2F7),
    separator = Color(0xFFE8E8E8),
)

/**
 * finishedDay is the same value as the dark scheme's surface (1C1C1E).
 */
val VelvitixDarkCalendarColors = VelvitixCalendarColors(
    dayOff = Color(0xFF2C2C2E),
    finishedDay = Color(0xFF1C1C1E),
    separator = Color(0xFF38383B),
)

/**
 * Refers to the light scheme's surface (white) rather than a literal, so a selected segment always
 * matches the light surface colour.
 */
val VelvitixLightControlColors = VelvitixControlColors(
    selectedSegment = VelvitixLightColorScheme.surface,
)

/**
 * Uses a fixed grey instead of the dark surface. At 69696F it is lighter than every dark surface
 * container (the brightest is 3A3A3C), so the selection stands out.
 */
val VelvitixDarkControlColors = VelvitixControlColors(
    selectedSegment = Color(0xFF69696F),
)

/**
 * Static locals do not track individual readers, so providing a new value recomposes the whole
 * provided subtree, which suits palettes that change only with the theme. Each default is the
 * light palette, so content outside any provider gets light colours even in dark mode.
 */
val LocalVelvitixControlColors = staticCompositionLocalOf { VelvitixLightControlColors }
val LocalVelvitixStatusColors = staticCompositionLocalOf { VelvitixLightStatusColors }
val LocalVelvitixActionColors = staticCompositionLocalOf { VelvitixLightActionColors }
val LocalVelvitixCalendarColors = staticCompositionLocalOf { VelvitixLightCalendarColors }

val MaterialTheme.velvitixStatusColors: VelvitixStatusColors
    @Composable
    get() = LocalVelvitixStatusColors.current

val MaterialTheme.velvitixActionColors: VelvitixActionColors
    @Composable
    get() = LocalVelvitixActionColors.current

val MaterialTheme.velvitixCalendarColors: VelvitixCalendarColors
    @Composable
    get() = LocalVelvitixCalendarColors.current

val MaterialTheme.velvitixControlColors: VelvitixControlColors
    @Composable
    get() = LocalVelvitixControlColors.current
