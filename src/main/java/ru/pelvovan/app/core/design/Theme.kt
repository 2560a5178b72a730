/*
 * Holds the app's Material 3 look: a fixed palette, semantic aliases over it, one light colour
 * scheme, corner radii mapped into Shapes and a serif typography. PoolTheme resolves the font
 * family, builds the typography from it and hands the scheme, shapes and typography to
 * MaterialTheme around its content. The dark parameter has no effect, so the light scheme applies
 * in every case.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.Font
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.source_serif_4_regular
import ru.pelvovan.app.resources.source_serif_4_semibold
import ru.pelvovan.app.resources.source_serif_4_italic

/**
 * Base colours that the scheme and the semantic aliases below refer to by name, so editing one
 * here changes every role built on it.
 */
val Paper = Color(0xFFF3F2F2)        // бумага (фон)
val Surface = Color(0xFFEAE9E9)        // поверхность
val Ink = Color(0xFF201E1D)            // основной текст
val Cyan = Color(0xFF0088B0)        // основной акцент
val Magenta = Color(0xFFD6006C)        // второй акцент
val Divider = Color(0xFFD1D0D0)        // разделители

/**
 * Numbered ramps from which the scheme picks single steps, such as Cyan100 for primaryContainer
 * and Magenta800 for both onSecondaryContainer and onErrorContainer.
 */
val Neutral100 = Color(0xFFF8F4F4)
val Neutral200 = Color(0xFFEAE7E7)
val Neutral300 = Color(0xFFD7D3D3)
val Neutral400 = Color(0xFFBAB6B6)
val Neutral500 = Color(0xFF9B9797)
val Neutral600 = Color(0xFF7D7979)
val Neutral700 = Color(0xFF605D5D)
val Neutral800 = Color(0xFF444141)
val Neutral900 = Color(0xFF2D2B2B)

val Cyan100 = Color(0xFFE9F8FF)
val Cyan200 = Color(0xFFCBEEFF)
val Cyan300 = Color(0xFF99E0FF)
val Cyan400 = Color(0xFF62C5EE)
val Cyan500 = Color(0xFF38A6CF)
val Cyan600 = Color(0xFF1186AC)
val Cyan700 = Color(0xFF006786)
val Cyan800 = Color(0xFF004961)
val Cyan900 = Color(0xFF0A303E)

val Magenta100 = Color(0xFFFFF1F4)
val Magenta200 = Color(0xFFFFDEE6)
val Magenta300 = Color(0xFFFFC0D0)
val Magenta400 = Color(0xFFFF90B1)
val Magenta500 = Color(0xFFFF458E)
val Magenta600 = Color(0xFFD82071)
val Magenta700 = Color(0xFFAA0B56)
val Magenta800 = Color(0xFF790E3D)
val Magenta900 = Color(0xFF4B1528)

// --- Семантические цвета ---
val PoolInk = Ink           // основной текст
val PoolMuted = Neutral700      // второстепенный текст
/**
 * PoolWait also serves as the scheme's tertiary and PoolCrit as its error colour, so retuning
 * either changes both uses.
 */
val PoolWait = Cyan700         // ожидание
val PoolCrit = Magenta700      // критичное
val PoolGround = Paper           // фон приложения
val PoolCard = Color(0xFFFFFFFF)   // фон карточек
val PoolCardLine = Neutral300       // контуры карточек

/**
 * surfaceContainerHigh uses PoolCardLine, which is Neutral300, so it resolves to the same colour
 * as surfaceContainerHighest. background and surface are both Paper.
 */
private val Light = lightColorScheme(
    primary = Cyan,
    onPrimary = Paper,
    primaryContainer = Cyan100,
    onPrimaryContainer = Cyan800,
    secondary = Magenta,
    onSecondary = Paper,
    secondaryContainer = Magenta100,
    onSecondaryContainer = Magenta800,
    tertiary = PoolWait,
    onTertiary = Paper,
    error = PoolCrit,
    onError = Paper,
    errorContainer = Magenta100,
    onErrorContainer = Magenta800,
    background = Paper,
    onBackground = Ink,
    surface = Paper,
    onSurface = Ink,
    surfaceVariant = Surface,
    onSurfaceVariant = PoolMuted,
    outline = Divider,
    outlineVariant = Neutral200,
    scrim = Neutral900,
    inverseSurface = Neutral900,
    inverseOnSurface = Paper,
    surfaceContainerLow = Neutral100,
    surfaceContainer = Surface,
    surfaceContainerHigh = PoolCardLine,
    surfaceContainerHighest = Neutral300
)

// --- Скругления ---
val PoolCornerTiny = 6.dp
/**
 * PoolCornerTile is not mapped into PoolShapes, so it takes effect only where it is referenced
 * directly.
 */
val PoolCornerSmall = 10.dp
val PoolCorner = 14.dp
val PoolCornerTile = 18.dp

// --- Поля экрана по бокам ---
val PoolScreenPadding = 16.dp

/**
 * Five Material slots share three radii: extraSmall gets 6.dp, small and medium get 10.dp, and
 * large and extraLarge get 14.dp.
 */
private val PoolShapes = Shapes(
    extraSmall = RoundedCornerShape(PoolCornerTiny),
    small = RoundedCornerShape(PoolCornerSmall),
    medium = RoundedCornerShape(PoolCornerSmall),
    large = RoundedCornerShape(PoolCorner),
    extraLarge = RoundedCornerShape(PoolCorner),
)

// --- Шрифт: Source Serif 4 ---
@Composable
private fun sourceSerif(): FontFamily = FontFamily(
    Font(Res.font.source_serif_4_regular, FontWeight.Normal, FontStyle.Normal),
    Font(Res.font.source_serif_4_semibold, FontWeight.SemiBold, FontStyle.Normal),
    Font(Res.font.source_serif_4_italic, FontWeight.Normal, FontStyle.Italic),
)

/** Типографика: serif для всех стилей. */
@Composable
private fun poolTypography(serif: FontFamily): Typography = Typography().let { base ->
    val hand = TextStyle(color = Ink, fontFamily = serif)
    // null — значение базового стиля остаётся
    fun serif(fontSize: Float, weight: FontWeight?, spacing: Float?, lh: Float) =
        hand.copy(
            fontSize = fontSize.sp,
            fontWeight = weight,
            letterSpacing = spacing?.sp ?: hand.letterSpacing,
            lineHeight = lh.sp
        )

    // Each listed slot is replaced by a style built from hand rather than merged with the base
    // one. A null weight therefore leaves fontWeight unset, and a null spacing keeps hand's
    // letterSpacing. For example, titleMedium becomes 16.5sp SemiBold with a 21sp line height.
    // Slots not listed here, such as displayLarge and headlineLarge, keep the Typography()
    // defaults without the serif family.
    base.copy(
        displaySmall = serif(34f, FontWeight.SemiBold, -0.5f, 37f),
        headlineMedium = serif(28f, FontWeight.SemiBold, -0.4f, 31f),
        headlineSmall = serif(24f, FontWeight.SemiBold, -0.35f, 26f),
        titleLarge = serif(20f, FontWeight.SemiBold, -0.3f, 24f),
        titleMedium = serif(16.5f, FontWeight.SemiBold, null, 21f),
        titleSmall = serif(15.5f, FontWeight.SemiBold, null, 20f),
        bodyLarge = serif(15f, null, null, 22f),
        bodyMedium = serif(14f, null, null, 20f),
        bodySmall = serif(13f, null, null, 18f),
        labelLarge = serif(14f, FontWeight.SemiBold, null, 17f),
        labelMedium = serif(13f, FontWeight.SemiBold, null, 16f),
        labelSmall = serif(11f, null, 1.1f, 14f),
    )
}

@Composable
fun PoolTheme(
    dark: Boolean = false,
    content: @Composable () -> Unit
) {
    // Font from compose resources is composable, so the family is resolved inside composition on
    // each call, before the typography that needs it is built.
    val serif = sourceSerif()
    val scheme = Light // тёмной схемы нет, dark не используется
    MaterialTheme(
        colorScheme = scheme,
        shapes = PoolShapes,
        typography = poolTypography(serif),
        content = content
    )
}
