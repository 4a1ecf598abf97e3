/*
 * ARGB constants that Theme.kt maps into the Material dark scheme, apart from IconAction, which it
 * leaves out.
 */
package tech.briteno.solaryscharackters.ui.theme

import androidx.compose.ui.graphics.Color

// The app's palette: light text on a dark page.
val background = Color(0xFF101820)
val panel = Color(0xFF1C2833)
val border = Color(0xFF3A4C5C)
val ink = Color(0xFFE9E4D8)
val ice = Color(0xFF9FD8F0)
val muted = Color(0xFFA3ADB6)
val amber = Color(0xFFF2B544)
val IconAction = Color(0xFFF2D38A)
