package tech.briteno.solaryscharackters.ui.theme

import androidx.compose.ui.graphics.Color

// The app's palette: light text on a dark page. Where the screens spell one colour two ways,
// both names hold the same value (the capitalised getters are renamed for the JVM).
val background = Color(0xFF101820)
val panel = Color(0xFF1C2833)
val border = Color(0xFF3A4C5C)
val ink = Color(0xFFE9E4D8)
val ice = Color(0xFF9FD8F0)
val muted = Color(0xFFA3ADB6)
val amber = Color(0xFFF2B544)
val IconAction = Color(0xFFF2D38A)

@get:JvmName("getBackgroundColor") val Background = background
@get:JvmName("getInkColor") val Ink = ink
@get:JvmName("getIceColor") val Ice = ice
@get:JvmName("getMutedColor") val Muted = muted
val text = ink
val secondary = muted
