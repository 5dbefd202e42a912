/*
 * Supplies the app's Material 3 color scheme and wraps composable content in it. On Android 12 and
 * later with dynamic color on, the colors come from the system through the current context.
 * Otherwise the dark-theme flag picks one of two fixed palettes; that flag defaults to the system
 * dark-mode setting.
 */
package com.brilevio.simpletext.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Brand blue, used only as the light palette's primary color.
 */
private val Blue = Color(0xFF257AF1)

/**
 * Slots not listed here, such as onTertiary, keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Blue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD8E7FF),
    onPrimaryContainer = Color(0xFF001B3F),
    secondary = Color(0xFF1565C0),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDCE8FA),
    onSecondaryContainer = Color(0xFF001B3F),
    tertiary = Color(0xFF135CC3),
    background = Color(0xFFF8FAFD),
    onBackground = Color(0xFF191C20),
    surface = Color.White,
    onSurface = Color(0xFF191C20),
    surfaceVariant = Color(0xFFE1E6EE),
    onSurfaceVariant = Color(0xFF44474E),
    outline = Color(0xFF74777F),
)

/**
 * Fallback palette used when dark, and dynamic color is off or the device is below Android 12.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFA9C7FF),
    onPrimary = Color(0xFF003063),
    primaryContainer = Color(0xFF1565C0),
    onPrimaryContainer = Color(0xFFD8E7FF),
    secondary = Color(0xFFB7C8E6),
    onSecondary = Color(0xFF1A2F4D),
    secondaryContainer = Color(0xFF2A3F5D),
    onSecondaryContainer = Color(0xFFD8E7FF),
    tertiary = Color(0xFF9ECAFF),
    onTertiary = Color(0xFF00325A),
    background = Color(0xFF0F1319),
    onBackground = Color(0xFFE2E2E9),
    surface = Color(0xFF161B22),
    onSurface = Color(0xFFE2E2E9),
    surfaceVariant = Color(0xFF3F4754),
    onSurfaceVariant = Color(0xFFC3C7CF),
    outline = Color(0xFF8D9199),
)

/**
 * Material 3 with dynamic color on Android 12+ and fixed fallbacks.
 */
@Composable
fun SimpleTextTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // The dynamic branch is tested first, so darkTheme picks a fixed palette only when it fails.
    // For example, dynamicColor true on Android 11 with darkTheme true gives DarkColors.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        darkTheme -> DarkColors
        else -> LightColors
    }
    // Only colors are set here; typography and shapes stay at the MaterialTheme defaults.
    MaterialTheme(colorScheme = colorScheme, content = content)
}
