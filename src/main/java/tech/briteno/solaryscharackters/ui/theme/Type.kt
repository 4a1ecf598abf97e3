/*
 * Builds font families from bundled font resources and a Typography that copies Material's default
 * styles. It puts the serif family on display and headline styles and the sans on titles, body and
 * labels.
 */
package tech.briteno.solaryscharackters.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import tech.briteno.solaryscharackters.R

/**
 * Only regular and SemiBold sans faces are given, so other requested weights are matched from
 * these two.
 */
val britenoSans = FontFamily(Font(R.font.briteno_sans), Font(R.font.briteno_sans_semibold, FontWeight.SemiBold))
val britenoSerif = FontFamily(Font(R.font.briteno_serif))
/**
 * guildbrawl is the same family as britenoSerif, and jetbrainsmono is the platform monospace, not
 * a bundled font.
 */
val guildbrawl = britenoSerif
val jetbrainsmono = FontFamily.Monospace

private val base = Typography()

/**
 * bodyLarge alone is built fresh instead of copied, so it keeps only its font, size and line
 * height and drops the default letter spacing.
 */
val Typography = Typography(
    displayLarge = base.displayLarge.copy(fontFamily = britenoSerif),
    headlineLarge = base.headlineLarge.copy(fontFamily = britenoSerif),
    headlineMedium = base.headlineMedium.copy(fontFamily = britenoSerif),
    headlineSmall = base.headlineSmall.copy(fontFamily = britenoSerif),
    titleLarge = base.titleLarge.copy(fontFamily = britenoSans, fontWeight = FontWeight.SemiBold),
    titleMedium = base.titleMedium.copy(fontFamily = britenoSans, fontWeight = FontWeight.SemiBold),
    titleSmall = base.titleSmall.copy(fontFamily = britenoSans, fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(fontFamily = britenoSans, fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = base.bodyMedium.copy(fontFamily = britenoSans),
    bodySmall = base.bodySmall.copy(fontFamily = britenoSans),
    labelLarge = base.labelLarge.copy(fontFamily = britenoSans, fontWeight = FontWeight.SemiBold),
    labelMedium = base.labelMedium.copy(fontFamily = britenoSans),
    labelSmall = base.labelSmall.copy(fontFamily = britenoSans),
)
