/*
 * Fixed ARGB colours of the dark palette, used by MainActivity's colour scheme and directly by
 * composables.
 */
package plus.nadezhda.ui.theme

import androidx.compose.ui.graphics.Color

// Тёмная палитра: светлый текст на тёмных поверхностях.
val appleLabel = Color(0xFFFFFFFF)
val appleLabel2 = Color(0x99EBEBF5)
val appleSurface = Color(0xFF1C1C1E)
val appleSurface2 = Color(0xFF2C2C2E)
val appleBlue = Color(0xFF0A84FF)
val appleSeparator = Color(0xFF38383A)
val appleGreen = Color(0xFF30D158)
val appleRed = Color(0xFFFF453A)
