/*
 * Builds the app's Material 3 theme from an AppAppearance value. InRangeTheme maps the appearance
 * to one of the fixed color schemes, typographies and shape sets declared here. For Logo, it
 * instead builds a dark scheme at runtime from the app icon's pixels. On that path,
 * rememberLogoScheme decodes the drawable and logoAccentColors picks two accent colors from it.
 * readableOn then chooses their on-colors. The result goes into MaterialTheme along with two
 * composition locals that flag the Tactical appearances, and Tactical and Tactical2 content is
 * also wrapped in TacticalBackdrop.
 */
package com.evterio.comm.core.design

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evterio.comm.R
import com.evterio.comm.domain.model.AppAppearance
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Public colors that code outside this file can use. The private schemes below reuse Neon, Amber,
 * Danger, Ink, Panel and Muted as role colors.
 */
val Neon = Color(0xFF68FF72)
val Amber = Color(0xFFFFB74D)
val Danger = Color(0xFFFF4D4D)
val ReadBlue = Color(0xFF4DA3FF)
val Ink = Color(0xFF050806)
val Panel = Color(0xFF101611)
val Muted = Color(0xFF91A394)
/**
 * Holds the same value that tacticalScheme uses as its secondary color.
 */
val TacticalCyan = TacticalColors.cyan
/**
 * Used as the on-color for primary, secondary, background and surface in standardScheme and
 * oledScheme.
 */
private val SoftWhite = Color(0xFFEAF4EB)

/**
 * Dark scheme used by Dark, and by System when the device reports dark mode. Any role not passed
 * here keeps darkColorScheme's default.
 */
private val standardScheme = darkColorScheme(
    primary = Neon,
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF17451F),
    onPrimaryContainer = SoftWhite,
    secondary = Amber,
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF4B3310),
    onSecondaryContainer = SoftWhite,
    background = Ink,
    onBackground = SoftWhite,
    surface = Panel,
    onSurface = SoftWhite,
    surfaceVariant = Color(0xFF18221A),
    onSurfaceVariant = Muted,
    error = Danger,
    outline = Color(0xFF607064)
)

/**
 * Shares primary, secondary, every on-color and error with standardScheme. It differs only in
 * background (Color.Black), surface, the two containers, surfaceVariant and outline.
 */
private val oledScheme = darkColorScheme(
    primary = Neon,
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF103817),
    onPrimaryContainer = SoftWhite,
    secondary = Amber,
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF3A280C),
    onSecondaryContainer = SoftWhite,
    background = Color.Black,
    onBackground = SoftWhite,
    surface = Color(0xFF070907),
    onSurface = SoftWhite,
    surfaceVariant = Color(0xFF0F1510),
    onSurfaceVariant = Muted,
    error = Danger,
    outline = Color(0xFF59665B)
)

/**
 * Takes almost every role from TacticalColors. background is Color.Transparent, so the scheme
 * paints no background of its own, and this appearance is always wrapped in TacticalBackdrop. A
 * transparent surfaceTint means tonal elevation adds no tint to surfaces.
 */
private val tacticalScheme = darkColorScheme(
    primary = TacticalColors.olive,
    onPrimary = TacticalColors.textPrimary,
    primaryContainer = TacticalColors.outgoingBubble,
    onPrimaryContainer = TacticalColors.textPrimary,
    inversePrimary = TacticalColors.oliveDark,
    secondary = TacticalColors.cyan,
    onSecondary = Color.Black,
    secondaryContainer = TacticalColors.surfaceSelected,
    onSecondaryContainer = TacticalColors.textPrimary,
    tertiary = TacticalColors.amber,
    onTertiary = Color.Black,
    tertiaryContainer = TacticalColors.oliveDark,
    onTertiaryContainer = TacticalColors.textPrimary,
    background = Color.Transparent,
    onBackground = TacticalColors.textPrimary,
    surface = TacticalColors.surface,
    onSurface = TacticalColors.textPrimary,
    surfaceVariant = TacticalColors.incomingBubble,
    onSurfaceVariant = TacticalColors.textSecondary,
    surfaceTint = Color.Transparent,
    inverseSurface = TacticalColors.textPrimary,
    inverseOnSurface = TacticalColors.background,
    error = Danger,
    onError = Color.Black,
    errorContainer = Color(0xFF4A1111),
    onErrorContainer = TacticalColors.textPrimary,
    outline = TacticalColors.border,
    outlineVariant = TacticalColors.divider,
    scrim = Color.Black,
    surfaceBright = TacticalColors.surfaceElevated,
    surfaceDim = TacticalColors.backgroundAlt,
    surfaceContainer = TacticalColors.surface,
    surfaceContainerHigh = TacticalColors.surfaceElevated,
    surfaceContainerHighest = TacticalColors.surfaceSelected,
    surfaceContainerLow = TacticalColors.surface,
    surfaceContainerLowest = TacticalColors.backgroundAlt
)

/**
 * Used only for Tactical2 and built from literal colors rather than TacticalColors. Neon is the
 * secondary color and also the on-color for primary, background and surface. background,
 * surfaceDim, surfaceContainerLowest and scrim are Color.Black.
 */
private val tactical2Scheme = darkColorScheme(
    primary = Color(0xFF17351A),
    onPrimary = Neon,
    primaryContainer = Color(0xFF0A220E),
    onPrimaryContainer = Neon,
    inversePrimary = Color(0xFF0A7C1A),
    secondary = Neon,
    onSecondary = Color(0xFF071509),
    secondaryContainer = Color(0xFF102816),
    onSecondaryContainer = Neon,
    tertiary = Color(0xFF00F5A0),
    onTertiary = Color(0xFF06130A),
    tertiaryContainer = Color(0xFF08271B),
    onTertiaryContainer = Color(0xFF8CFFD2),
    background = Color.Black,
    onBackground = Neon,
    surface = Color(0xFF050806),
    onSurface = Neon,
    surfaceVariant = Color(0xFF0B120C),
    onSurfaceVariant = Color(0xFFB8FFC0),
    surfaceTint = Color.Transparent,
    inverseSurface = Neon,
    inverseOnSurface = Color(0xFF061307),
    error = Danger,
    onError = Color.White,
    errorContainer = Color(0xFF421111),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF43D95B),
    outlineVariant = Color(0xFF1A5A24),
    scrim = Color.Black,
    surfaceBright = Color(0xFF101711),
    surfaceDim = Color.Black,
    surfaceContainer = Color(0xFF050806),
    surfaceContainerHigh = Color(0xFF09100A),
    surfaceContainerHighest = Color(0xFF0E160F),
    surfaceContainerLow = Color(0xFF030503),
    surfaceContainerLowest = Color.Black
)

/**
 * Light scheme used by Light, and by System when the device is not in dark mode.
 */
private val lightScheme = lightColorScheme(
    primary = Color(0xFF08652D),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD8F4DF),
    onPrimaryContainer = Color(0xFF082D18),
    secondary = Color(0xFF6D4800),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFE1A8),
    onSecondaryContainer = Color(0xFF2A1A00),
    background = Color(0xFFF6FAF5),
    onBackground = Color(0xFF111712),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF111712),
    surfaceVariant = Color(0xFFE3EBE2),
    onSurfaceVariant = Color(0xFF3D493F),
    error = Color(0xFFBA1A1A),
    outline = Color(0xFF6D796F)
)

/**
 * Used only for Minimal. As with the other lightColorScheme calls here, tertiary and the other
 * unlisted roles fall back to library defaults.
 */
private val minimalScheme = lightColorScheme(
    primary = Color(0xFF202428),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE9EDF0),
    onPrimaryContainer = Color(0xFF171A1D),
    secondary = Color(0xFF62717A),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE6ECEF),
    onSecondaryContainer = Color(0xFF20272B),
    background = Color(0xFFF8F9FA),
    onBackground = Color(0xFF17191B),
    surface = Color.White,
    onSurface = Color(0xFF17191B),
    surfaceVariant = Color(0xFFF0F2F3),
    onSurfaceVariant = Color(0xFF5B6267),
    error = Color(0xFFB3261E),
    outline = Color(0xFFB7BEC2)
)

/**
 * Used only for Blush. Besides Earth, it is the only light scheme here that sets its own tertiary
 * colors.
 */
private val blushScheme = lightColorScheme(
    primary = Color(0xFFB14D78),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD8E7),
    onPrimaryContainer = Color(0xFF4B1230),
    secondary = Color(0xFF8060A8),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFECDFFF),
    onSecondaryContainer = Color(0xFF302047),
    tertiary = Color(0xFFC37C9C),
    onTertiary = Color.White,
    background = Color(0xFFFFF7FB),
    onBackground = Color(0xFF2D2027),
    surface = Color.White,
    onSurface = Color(0xFF2D2027),
    surfaceVariant = Color(0xFFF7EAF1),
    onSurfaceVariant = Color(0xFF745A68),
    error = Color(0xFFBA1A1A),
    outline = Color(0xFFB99AA9)
)

/**
 * Used only for MidnightLuxe. It is a dark scheme with its own primary, secondary and tertiary
 * roles.
 */
private val midnightLuxeScheme = darkColorScheme(
    primary = Color(0xFFD8B56A),
    onPrimary = Color(0xFF241B09),
    primaryContainer = Color(0xFF3E321B),
    onPrimaryContainer = Color(0xFFFFE8B1),
    secondary = Color(0xFF8FB2D1),
    onSecondary = Color(0xFF0C2639),
    secondaryContainer = Color(0xFF20394D),
    onSecondaryContainer = Color(0xFFD9ECFF),
    tertiary = Color(0xFFBFA6D9),
    onTertiary = Color(0xFF2A1839),
    background = Color(0xFF070A10),
    onBackground = Color(0xFFF5F1E8),
    surface = Color(0xFF111620),
    onSurface = Color(0xFFF5F1E8),
    surfaceVariant = Color(0xFF1A2230),
    onSurfaceVariant = Color(0xFFB7C0CC),
    error = Color(0xFFFF6B6B),
    outline = Color(0xFF667180)
)

/**
 * Used only for CyberNeon. Unlisted roles take darkColorScheme defaults.
 */
private val cyberNeonScheme = darkColorScheme(
    primary = Color(0xFF36EAF4),
    onPrimary = Color(0xFF001F22),
    primaryContainer = Color(0xFF00373C),
    onPrimaryContainer = Color(0xFFB2F7FB),
    secondary = Color(0xFFD45CFF),
    onSecondary = Color(0xFF300044),
    secondaryContainer = Color(0xFF4D1463),
    onSecondaryContainer = Color(0xFFF7D8FF),
    tertiary = Color(0xFF7CFF9B),
    onTertiary = Color(0xFF003913),
    background = Color(0xFF05070D),
    onBackground = Color(0xFFF1F7FF),
    surface = Color(0xFF0D1320),
    onSurface = Color(0xFFF1F7FF),
    surfaceVariant = Color(0xFF151D2C),
    onSurfaceVariant = Color(0xFFA9B7C9),
    error = Color(0xFFFF5B69),
    outline = Color(0xFF4A5B70)
)

/**
 * Used only for Earth. It is built on lightColorScheme, so it is one of the three non-System
 * appearances that report light.
 */
private val earthScheme = lightColorScheme(
    primary = Color(0xFF667548),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDDE8C5),
    onPrimaryContainer = Color(0xFF202B0C),
    secondary = Color(0xFFA66D45),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFDBC5),
    onSecondaryContainer = Color(0xFF3B1E0C),
    tertiary = Color(0xFF6C746B),
    onTertiary = Color.White,
    background = Color(0xFFF5F0E6),
    onBackground = Color(0xFF2D3028),
    surface = Color(0xFFFFFDF8),
    onSurface = Color(0xFF2D3028),
    surfaceVariant = Color(0xFFEAE2D4),
    onSurfaceVariant = Color(0xFF655F55),
    error = Color(0xFFBA1A1A),
    outline = Color(0xFF8E877A)
)

/**
 * Material 3 default type scale. Each style below copies it, so sizes and line heights stay at
 * library values unless they are overridden.
 */
private val baseTypography = Typography()

/**
 * Shared by Light, Dark, Oled, System and Logo, and the parent of every other typography here.
 * Every style is switched to FontFamily.SansSerif, and only headlineMedium, titleLarge, titleSmall
 * and labelMedium get their own weight, size or spacing.
 */
private val typography = Typography(
    displayLarge = baseTypography.displayLarge.copy(fontFamily = FontFamily.SansSerif),
    displayMedium = baseTypography.displayMedium.copy(fontFamily = FontFamily.SansSerif),
    displaySmall = baseTypography.displaySmall.copy(fontFamily = FontFamily.SansSerif),
    headlineLarge = baseTypography.headlineLarge.copy(fontFamily = FontFamily.SansSerif),
    headlineMedium = baseTypography.headlineMedium.copy(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Black,
        letterSpacing = 0.4.sp,
        fontSize = 24.sp
    ),
    headlineSmall = baseTypography.headlineSmall.copy(fontFamily = FontFamily.SansSerif),
    titleLarge = baseTypography.titleLarge.copy(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 19.sp
    ),
    titleMedium = baseTypography.titleMedium.copy(fontFamily = FontFamily.SansSerif),
    titleSmall = baseTypography.titleSmall.copy(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp
    ),
    bodyLarge = baseTypography.bodyLarge.copy(fontFamily = FontFamily.SansSerif),
    bodyMedium = baseTypography.bodyMedium.copy(fontFamily = FontFamily.SansSerif),
    bodySmall = baseTypography.bodySmall.copy(fontFamily = FontFamily.SansSerif),
    labelLarge = baseTypography.labelLarge.copy(fontFamily = FontFamily.SansSerif),
    labelMedium = baseTypography.labelMedium.copy(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp
    ),
    labelSmall = baseTypography.labelSmall.copy(fontFamily = FontFamily.SansSerif)
)

/**
 * Copied from typography, not baseTypography, so styles that are not listed keep SansSerif. The
 * body and label styles are new TextStyle values rather than copies. Any property they don't set,
 * such as lineHeight on the labels, uses TextStyle's unspecified default instead of the Material
 * scale. Tactical and Tactical2 both use this typography.
 */
private val tacticalTypography = typography.copy(
    headlineMedium = typography.headlineMedium.copy(
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
        letterSpacing = 0.2.sp
    ),
    titleLarge = typography.titleLarge.copy(
        fontWeight = FontWeight.SemiBold,
        fontSize = 18.sp,
        letterSpacing = 0.1.sp
    ),
    titleSmall = typography.titleSmall.copy(
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        letterSpacing = 0.15.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 19.sp
    ),
    bodySmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 16.sp
    ),
    labelLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
        letterSpacing = 0.45.sp
    ),
    labelMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.sp,
        letterSpacing = 0.65.sp
    ),
    labelSmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Medium,
        fontSize = 10.sp,
        letterSpacing = 0.7.sp
    )
)

/**
 * This set and the four below each override a few styles of typography, mostly headlineMedium
 * weight, size and spacing. Every style not named keeps typography's value.
 */
private val minimalTypography = typography.copy(
    headlineMedium = typography.headlineMedium.copy(
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
        letterSpacing = 0.sp
    ),
    titleLarge = typography.titleLarge.copy(fontWeight = FontWeight.Medium, fontSize = 18.sp),
    titleSmall = typography.titleSmall.copy(fontWeight = FontWeight.Medium, fontSize = 14.sp),
    labelMedium = typography.labelMedium.copy(fontWeight = FontWeight.Medium, letterSpacing = 0.2.sp)
)

private val blushTypography = typography.copy(
    headlineMedium = typography.headlineMedium.copy(
        fontWeight = FontWeight.Bold,
        fontSize = 23.sp,
        letterSpacing = 0.15.sp
    ),
    titleLarge = typography.titleLarge.copy(fontWeight = FontWeight.SemiBold, fontSize = 19.sp),
    labelMedium = typography.labelMedium.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.35.sp)
)

private val luxeTypography = typography.copy(
    headlineMedium = typography.headlineMedium.copy(
        fontWeight = FontWeight.SemiBold,
        fontSize = 23.sp,
        letterSpacing = 0.35.sp
    ),
    titleLarge = typography.titleLarge.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.25.sp)
)

private val cyberTypography = typography.copy(
    headlineMedium = typography.headlineMedium.copy(
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        letterSpacing = 0.65.sp
    ),
    labelMedium = typography.labelMedium.copy(fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
)

private val earthTypography = typography.copy(
    headlineMedium = typography.headlineMedium.copy(
        fontWeight = FontWeight.SemiBold,
        fontSize = 23.sp,
        letterSpacing = 0.1.sp
    ),
    titleSmall = typography.titleSmall.copy(fontWeight = FontWeight.SemiBold)
)

/**
 * Used by Light, Dark, Oled, System and Logo. extraSmall and extraLarge are not passed, so they
 * keep the Shapes() defaults.
 */
private val shapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(18.dp)
)

/**
 * The only shape set here that passes all five sizes. extraSmall and small are the same
 * TacticalShapes.chip shape, and Tactical2 uses this set as well.
 */
private val tacticalShapes = Shapes(
    extraSmall = TacticalShapes.chip,
    small = TacticalShapes.chip,
    medium = TacticalShapes.card,
    large = RoundedCornerShape(12.dp),
    extraLarge = RoundedCornerShape(14.dp)
)

/**
 * This set and the ones below change only the small, medium and large corner radii. Their
 * extraSmall and extraLarge stay at Shapes() defaults.
 */
private val minimalShapes = Shapes(
    small = RoundedCornerShape(4.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(12.dp)
)

private val blushShapes = Shapes(
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp)
)

private val luxeShapes = Shapes(
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(10.dp),
    large = RoundedCornerShape(14.dp)
)

private val cyberShapes = Shapes(
    small = RoundedCornerShape(2.dp),
    medium = RoundedCornerShape(6.dp),
    large = RoundedCornerShape(8.dp)
)

private val earthShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp)
)

/**
 * Turns a packed ARGB int into a Compose Color by dividing each 0–255 channel by 255, for example
 * 255 to 1.0 and 128 to about 0.502. Alpha is forced to 1, so the sampled colors are always
 * opaque.
 */
private fun composeLogoColor(argb: Int): Color =
    Color(
        android.graphics.Color.red(argb) / 255f,
        android.graphics.Color.green(argb) / 255f,
        android.graphics.Color.blue(argb) / 255f,
        1f
    )

// Samples a coarse grid of opaque, saturated pixels, buckets them into 32-step bins and
// returns the most frequent bin plus the most frequent one that differs clearly from it.
private fun logoAccentColors(bitmap: Bitmap): Pair<Color, Color> {
    // LinkedHashMap keeps buckets in first-seen order, and sortedByDescending is stable. Buckets
    // with equal counts therefore rank in scan order, top rows first.
    val counts = LinkedHashMap<Int, Int>()
    // Integer division aims at about 72 samples per side. A 216-pixel width gives xStep 3, while a
    // width under 72 divides to 0 and is raised to 1, because stepping by 0 throws.
    val xStep = (bitmap.width / 72).coerceAtLeast(1)
    val yStep = (bitmap.height / 72).coerceAtLeast(1)

    // Manhattan distance over the three color channels, ranging from 0 to 765. Alpha is not
    // considered.
    fun distance(a: Int, b: Int): Int =
        abs(android.graphics.Color.red(a) - android.graphics.Color.red(b)) +
            abs(android.graphics.Color.green(a) - android.graphics.Color.green(b)) +
            abs(android.graphics.Color.blue(a) - android.graphics.Color.blue(b))

    for (y in 0 until bitmap.height step yStep) {
        for (x in 0 until bitmap.width step xStep) {
            val pixel = bitmap.getPixel(x, y)
            // Pixels with alpha below 180 of 255 never reach the count, so transparent padding
            // around the icon cannot win.
            if (android.graphics.Color.alpha(pixel) < 180) continue
            val red = android.graphics.Color.red(pixel)
            val green = android.graphics.Color.green(pixel)
            val blue = android.graphics.Color.blue(pixel)
            val maxChannel = max(red, max(green, blue))
            val minChannel = min(red, min(green, blue))
            // Drops near-black pixels (brightest channel under 48), near-white pixels (darkest
            // channel over 222) and greys (channel spread under 28). For example, (200, 40, 40)
            // passes with a spread of 160, but (120, 110, 100) is dropped with a spread of 20.
            if (maxChannel < 48 || minChannel > 222 || maxChannel - minChannel < 28) continue
            // Snaps each channel to the middle of its 32-wide bin, giving 8 levels per channel and
            // at most 512 buckets. For example, 200 becomes 6*32+16 = 208 and 40 becomes 1*32+16 =
            // 48.
            val bucket = android.graphics.Color.rgb(
                (red / 32 * 32 + 16).coerceAtMost(255),
                (green / 32 * 32 + 16).coerceAtMost(255),
                (blue / 32 * 32 + 16).coerceAtMost(255)
            )
            // Counts hits per bucket. A bucket first seen here starts from 0 through the elvis
            // default.
            counts[bucket] = (counts[bucket] ?: 0) + 1
        }
    }

    // Bucket colors, most frequent first. The list is empty when every sampled pixel was filtered
    // out.
    val ranked = counts.entries.sortedByDescending { it.value }.map { it.key }
    // With nothing ranked, a fixed fallback color is used as primary.
    val primaryInt = ranked.firstOrNull() ?: android.graphics.Color.rgb(54, 234, 244)
    // Takes the highest-ranked bucket at least 96 away from the primary; the primary itself is at
    // distance 0, so it is never picked. Bucket channels differ in multiples of 32, so 96 means at
    // least three bin steps in total. For example, (208,48,48) against (48,48,208) is 320 and
    // qualifies. If no bucket qualifies, the runner-up is used even if it is close. With a single
    // bucket, or none, a fixed fallback color is used.
    val secondaryInt = ranked.firstOrNull { distance(it, primaryInt) >= 96 }
        ?: ranked.getOrNull(1)
        ?: android.graphics.Color.rgb(104, 255, 114)
    // Both ints are converted with alpha forced opaque, so the scheme never gets translucent
    // accents.
    return composeLogoColor(primaryInt) to composeLogoColor(secondaryInt)
}

// Picks black or white text depending on the perceived luminance of the background.
private fun readableOn(color: Color): Color =
    if (color.red * 0.299f + color.green * 0.587f + color.blue * 0.114f > 0.62f) {
        // Weights the stored channel values with 0.299/0.587/0.114 and compares the result with
        // 0.62. Pure yellow (1,1,0) scores 0.886 and gets Black, while pure blue (0,0,1) scores
        // 0.114 and gets White.
        Color.Black
    } else {
        Color.White
    }

/**
 * Only InRangeTheme calls this, and only for Logo. The decoded colors are cached per Context, and
 * the scheme is cached per pair of colors.
 */
@Composable
private fun rememberLogoScheme(): ColorScheme {
    val context = LocalContext.current
    // Keyed on context, so the icon is decoded and sampled again only when a different Context
    // arrives, not on every recomposition. Any exception inside runCatching, including a failed
    // decode, gives the fixed fallback pair.
    val accents = remember(context) {
        runCatching {
            // decodeResource returns null when it cannot decode. error() turns that into an
            // exception, so it takes the same fallback path as any other failure.
            val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.anonincog_comms_icon)
                ?: error("Comms logo could not be decoded")
            try {
                logoAccentColors(bitmap)
            } finally {
                // Runs after logoAccentColors has returned, whether it succeeded or threw. Every
                // getPixel call therefore happens on a live bitmap, and the bitmap is released
                // before leaving the block.
                bitmap.recycle()
            }
        }.getOrNull() ?: (Color(0xFF36EAF4) to Color(0xFF68FF72))
    }
    val primary = accents.first
    val secondary = accents.second
    // Keyed on the two colors, not the context. A new context that yields the same accents reuses
    // the existing scheme.
    return remember(primary, secondary) {
        // Only primary, secondary, their on-colors and outline depend on the icon; every other
        // role is fixed. onPrimary and onSecondary come from readableOn, so they are always pure
        // black or pure white. outline is the secondary color at 0.58 alpha.
        darkColorScheme(
            primary = primary,
            onPrimary = readableOn(primary),
            primaryContainer = Color(0xFF121821),
            onPrimaryContainer = Color(0xFFF4F8FF),
            secondary = secondary,
            onSecondary = readableOn(secondary),
            secondaryContainer = Color(0xFF18202B),
            onSecondaryContainer = Color(0xFFF4F8FF),
            tertiary = Color(0xFFE6EDF7),
            onTertiary = Color(0xFF11151A),
            background = Color(0xFF05070A),
            onBackground = Color(0xFFF4F8FF),
            surface = Color(0xFF0B1016),
            onSurface = Color(0xFFF4F8FF),
            surfaceVariant = Color(0xFF141B24),
            onSurfaceVariant = Color(0xFFB7C3D1),
            error = Danger,
            outline = secondary.copy(alpha = 0.58f)
        )
    }
}

/**
 * Wraps content in the theme chosen by appearance and defaults to Dark. Callers recompose it with
 * a new appearance to switch themes.
 */
@Composable
fun InRangeTheme(
    appearance: AppAppearance = AppAppearance.Dark,
    content: @Composable () -> Unit
) {
    // True for both Tactical appearances. It drives both LocalTacticalMode and the backdrop
    // wrapper below.
    val tacticalMode = appearance == AppAppearance.Tactical || appearance == AppAppearance.Tactical2
    // The icon is decoded only when Logo is selected. Because this composable call sits inside a
    // condition, its remembered colors are dropped when the appearance leaves Logo and are
    // computed again on return.
    val logoScheme = if (appearance == AppAppearance.Logo) rememberLogoScheme() else null

    // Only the System branch asks the device. In this function the value is read only by the
    // System branch of baseScheme. Each when here has no else, so a new AppAppearance value will
    // not compile until every table is updated.
    val systemDark = when (appearance) {
        AppAppearance.System -> isSystemInDarkTheme()
        AppAppearance.Dark -> true
        AppAppearance.Oled -> true
        AppAppearance.Tactical -> true
        AppAppearance.Tactical2 -> true
        AppAppearance.Minimal -> false
        AppAppearance.Blush -> false
        AppAppearance.MidnightLuxe -> true
        AppAppearance.CyberNeon -> true
        AppAppearance.Earth -> false
        AppAppearance.Logo -> true
        AppAppearance.Light -> false
    }

    // Chooses the color scheme. System picks between the standard dark and light schemes from the
    // device setting.
    val baseScheme = when (appearance) {
        AppAppearance.System -> if (systemDark) standardScheme else lightScheme
        AppAppearance.Light -> lightScheme
        AppAppearance.Dark -> standardScheme
        AppAppearance.Oled -> oledScheme
        AppAppearance.Tactical -> tacticalScheme
        AppAppearance.Tactical2 -> tactical2Scheme
        AppAppearance.Minimal -> minimalScheme
        AppAppearance.Blush -> blushScheme
        AppAppearance.MidnightLuxe -> midnightLuxeScheme
        AppAppearance.CyberNeon -> cyberNeonScheme
        AppAppearance.Earth -> earthScheme
        // logoScheme is non-null exactly when appearance is Logo, as set above, so this cannot
        // throw here.
        AppAppearance.Logo -> requireNotNull(logoScheme)
    }
    // Tactical and Tactical2 share typography and shapes. Only their color scheme and
    // LocalTactical2Mode tell them apart.
    val selectedTypography = when (appearance) {
        AppAppearance.Tactical -> tacticalTypography
        AppAppearance.Tactical2 -> tacticalTypography
        AppAppearance.Minimal -> minimalTypography
        AppAppearance.Blush -> blushTypography
        AppAppearance.MidnightLuxe -> luxeTypography
        AppAppearance.CyberNeon -> cyberTypography
        AppAppearance.Earth -> earthTypography
        AppAppearance.Light -> typography
        AppAppearance.Dark -> typography
        AppAppearance.Oled -> typography
        AppAppearance.System -> typography
        AppAppearance.Logo -> typography
    }
    // Picks the corner set. Light, Dark, Oled, System and Logo all use the default shapes.
    val selectedShapes = when (appearance) {
        AppAppearance.Tactical -> tacticalShapes
        AppAppearance.Tactical2 -> tacticalShapes
        AppAppearance.Minimal -> minimalShapes
        AppAppearance.Blush -> blushShapes
        AppAppearance.MidnightLuxe -> luxeShapes
        AppAppearance.CyberNeon -> cyberShapes
        AppAppearance.Earth -> earthShapes
        AppAppearance.Light -> shapes
        AppAppearance.Dark -> shapes
        AppAppearance.Oled -> shapes
        AppAppearance.System -> shapes
        AppAppearance.Logo -> shapes
    }
    val selectedColorScheme = baseScheme

    // LocalTacticalMode is true for both Tactical appearances, and LocalTactical2Mode only for
    // Tactical2. Because they are provided outside MaterialTheme, they are visible to everything
    // inside it, including TacticalBackdrop.
    CompositionLocalProvider(
        LocalTacticalMode provides tacticalMode,
        LocalTactical2Mode provides (appearance == AppAppearance.Tactical2)
    ) {
        MaterialTheme(
            colorScheme = selectedColorScheme,
            typography = selectedTypography,
            shapes = selectedShapes
        ) {
            // Makes the scheme's onBackground the default color for text and icons that set none.
            // For Tactical that is TacticalColors.textPrimary, and for Tactical2 it is Neon.
            CompositionLocalProvider(
                LocalContentColor provides selectedColorScheme.onBackground
            ) {
                // tacticalScheme leaves the background transparent, and content of both Tactical
                // appearances is drawn inside TacticalBackdrop filling the whole space. Every
                // other appearance renders content directly.
                if (tacticalMode) {
                    TacticalBackdrop(modifier = Modifier.fillMaxSize()) {
                        content()
                    }
                } else {
                    content()
                }
            }
        }
    }
}
