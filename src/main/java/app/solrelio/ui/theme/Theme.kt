/*
 * Defines the app's single light palette, its Material color scheme and type scale, and VybeTheme,
 * which installs both for composable content. Screens can read the top-level colors and brushes
 * directly, by their capitalized names, by alias names that point at the same values, or by the
 * lowercase getters. The same colors also reach Material components through the scheme. The
 * repeat-mode constants are plain Int codes kept alongside these.
 */
package app.solrelio.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Three distinct Int codes, 0 to 2, for the repeat mode; checks should compare against these names
 * rather than raw numbers.
 */
const val REPEAT_MODE_OFF = 0
const val REPEAT_MODE_ALL = 1
const val REPEAT_MODE_ONE = 2

// ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
// 화이트 테마
// ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

// ── 포인트 컬러 ──
val Lime = Color(0xFF1B6EF3)
val LimeBright = Color(0xFF5B95F5)
val LimeDeep = Color(0xFF1559C7)
val LimeDim = Color(0xFFD3E3FD)

// ── alias ──
val Violet = Lime
/**
 * Pink is the only alias with its own value; every other alias re-points at a blue accent above,
 * so changing Lime or its variants changes them too.
 */
val Pink = Color(0xFFF04438)
val Cyan = LimeDeep
val VioletLight = LimeBright
val VioletDim = LimeDeep
val PinkLight = Color(0xFFFADBD7)
val CyanLight = LimeBright
// Kleingeschriebene Namen, unter denen die Screens die Farben lesen.
@get:JvmName("textWhiteAlias") val textWhite get() = TextWhite
/**
 * Each JvmName is needed because, on the JVM, a lowercase property and its capitalized twin in
 * this file would compile to the same getter name and clash; the custom getter re-reads the
 * capitalized value on each access.
 */
@get:JvmName("mutedAlias") val muted get() = Muted
@get:JvmName("lineSubtleAlias") val lineSubtle get() = LineSubtle
@get:JvmName("webCardAlias") val webCard get() = WebCard
@get:JvmName("limeAlias") val lime get() = Lime
@get:JvmName("successAlias") val success get() = Success
@get:JvmName("buttonBlackAlias") val buttonBlack get() = ButtonBlack
@get:JvmName("buttonOnBlackAlias") val buttonOnBlack get() = ButtonOnBlack
@get:JvmName("pinkAlias") val pink get() = Pink

// ── 글로우 ──
val VioletGlow = Color(0x141B6EF3)
/**
 * Glows reuse an accent's RGB under a low alpha byte, rising from 0x14 through 0x1F to 0x29, so
 * they only tint what lies beneath; CyanGlow carries the same RGB as Lime.
 */
val VioletGlowMd = Color(0x1F1B6EF3)
val VioletGlowHi = Color(0x291B6EF3)
val PinkGlow = Color(0x14F04438)
val PinkGlowMd = Color(0x1FF04438)
val CyanGlow = Color(0x141B6EF3)

// ── 배경 ──
val WebBg = Color(0xFFFFFFFF)
val WebBgAlt = Color(0xFFF7F8F9)
val WebSurface = Color(0xFFFFFFFF)
val WebRaised = Color(0xFFF1F3F4)
val WebCard = Color(0xFFF1F3F4)
val WebCardHover = Color(0xFFE8EAED)

// ── Glass ──
val GlassSurface = Color(0xF2FFFFFF)
/**
 * Glass surfaces are white with partial alpha, so content behind them shows through slightly.
 */
val GlassSurfaceMid = Color(0xE8FFFFFF)
val GlassSurfaceDark = Color(0xFAFFFFFF)

// ── 텍스트 ──
val TextWhite = Color(0xFF1A1A1C)
val TextSecond = Color(0xFF3C4043)
val Muted = Color(0xFF80868B)
val MutedLight = Color(0xFF9AA0A6)

// ── 경계/구분선 ──
val LineWhite = Color(0xFFF1F3F4)
val LineSubtle = Color(0xFFE8EAED)
val LineStrong = Color(0xFFE0E0E0)
val LineBright = Color(0xFFD2D2D2)

// ── 시맨틱 ──
val Success = Color(0xFF188038)
val Warning = Color(0xFFB06000)
val ErrorRed = Color(0xFFD93025)

// ── 그라디언트 (단색) ──
val BrandGradient = Brush.linearGradient(colors = listOf(Lime, Lime))
/**
 * Each gradient has two identical Lime stops, so it paints as a flat fill while still being a
 * Brush for APIs that take one.
 */
val BrandGradientFull = Brush.linearGradient(colors = listOf(Lime, Lime))
val BrandGradientVertical = Brush.verticalGradient(colors = listOf(Lime, Lime))
val BrandGradientReverse = Brush.linearGradient(colors = listOf(Lime, Lime))

// ── 오버레이 ──
val OverlayBottom = Brush.verticalGradient(
    colors = listOf(
        Color.Transparent,
        Color.Black.copy(alpha = 0.45f),
    )
)
/**
 * Overlays run top to bottom from clear to black, darkening the lower part of whatever they cover;
 * this strong variant reaches 0.6 alpha instead of 0.45.
 */
val OverlayBottomStrong = Brush.verticalGradient(
    colors = listOf(
        Color.Transparent,
        Color.Black.copy(alpha = 0.6f),
    )
)
/**
 * OverlayFull already starts at 0.1 alpha, so the whole area is darkened, more toward the bottom.
 */
val OverlayFull = Brush.verticalGradient(
    colors = listOf(
        Color.Black.copy(alpha = 0.1f),
        Color.Black.copy(alpha = 0.35f),
    )
)

// ── 버튼 ──
val ButtonBlack = Color(0xFF1A1A1C)
/**
 * Paired with ButtonBlack this gives white on the same near-black value as TextWhite.
 */
val ButtonOnBlack = Color(0xFFFFFFFF)

// ── ColorScheme ──
private val VybeColors: ColorScheme = lightColorScheme(
    primary = Lime,
    onPrimary = Color.White,
    primaryContainer = LimeDim,
    onPrimaryContainer = LimeDeep,
    secondary = TextSecond,
    onSecondary = Color.White,
    secondaryContainer = WebCard,
    onSecondaryContainer = TextWhite,
    tertiary = Muted,
    onTertiary = Color.White,
    background = WebBg,
    onBackground = TextWhite,
    surface = WebSurface,
    onSurface = TextWhite,
    surfaceVariant = WebCard,
    onSurfaceVariant = TextSecond,
    error = ErrorRed,
    onError = Color.White,
    outline = LineStrong,
    outlineVariant = LineSubtle,
    scrim = Color(0x52000000)
)

/**
 * Display and headline styles use negative letter spacing that shrinks toward zero as size drops,
 * title and body styles use none, and label styles use small positive spacing.
 */
private val VybeTypography = Typography(
    displayLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 40.sp, letterSpacing = (-1.0).sp, lineHeight = 46.sp),
    displayMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 34.sp, letterSpacing = (-0.8).sp, lineHeight = 40.sp),
    displaySmall = TextStyle(fontWeight = FontWeight.Bold, fontSize = 28.sp, letterSpacing = (-0.5).sp, lineHeight = 34.sp),
    headlineLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 24.sp, letterSpacing = (-0.4).sp, lineHeight = 30.sp),
    headlineMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 21.sp, letterSpacing = (-0.3).sp, lineHeight = 27.sp),
    headlineSmall = TextStyle(fontWeight = FontWeight.Bold, fontSize = 19.sp, letterSpacing = (-0.2).sp, lineHeight = 25.sp),
    titleLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 17.sp, letterSpacing = 0.sp, lineHeight = 23.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 15.sp, letterSpacing = 0.sp, lineHeight = 21.sp),
    titleSmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 14.sp, letterSpacing = 0.sp, lineHeight = 19.sp),
    bodyLarge = TextStyle(fontWeight = FontWeight.Normal, fontSize = 16.sp, letterSpacing = 0.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontWeight = FontWeight.Normal, fontSize = 14.sp, letterSpacing = 0.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontWeight = FontWeight.Normal, fontSize = 12.sp, letterSpacing = 0.sp, lineHeight = 16.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 13.sp, letterSpacing = 0.1.sp, lineHeight = 18.sp),
    labelMedium = TextStyle(fontWeight = FontWeight.Medium, fontSize = 11.sp, letterSpacing = 0.3.sp, lineHeight = 16.sp),
    labelSmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 10.sp, letterSpacing = 0.4.sp, lineHeight = 14.sp),
)

/**
 * Everything composed inside content sees VybeColors and VybeTypography through MaterialTheme;
 * composables outside this wrapper get Material's defaults.
 */
@Composable
fun VybeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = VybeColors,
        typography = VybeTypography,
        content = content
    )
}
