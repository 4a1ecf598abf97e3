/*
 * Wraps content in MaterialTheme with one fixed dark colour scheme and the Typography from
 * Type.kt, so the app never follows the system light or dark setting.
 */
package tech.briteno.solaryscharackters.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Slots not named here keep the darkColorScheme defaults, so error, tertiary and container colours
 * come from Material rather than from the palette.
 */
private val scheme = darkColorScheme(
    primary = ice,
    onPrimary = background,
    secondary = amber,
    onSecondary = background,
    background = background,
    onBackground = ink,
    surface = panel,
    onSurface = ink,
    surfaceVariant = panel,
    onSurfaceVariant = muted,
    outline = border,
)

@Composable
fun BritenoCharacktersTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, typography = Typography, content = content)
}
