/*
 * Hosts the browser as the activity's whole content: onCreate sets a Compose tree that wraps
 * BrowserScreen in a Material 3 dark colour scheme built from the theme palette, so the
 * composables below read their colours from MaterialTheme.
 */
package plus.nadezhda

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import plus.nadezhda.ui.browser.BrowserScreen
import plus.nadezhda.ui.theme.appleBlue
import plus.nadezhda.ui.theme.appleLabel
import plus.nadezhda.ui.theme.appleSurface

/** Единственный экран приложения — браузер в тёмной теме. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Primary, background and surface come from the palette, and every on-colour is
            // appleLabel, white, so text stays light on the black and dark grey surfaces.
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = appleBlue,
                    onPrimary = appleLabel,
                    background = Color.Black,
                    onBackground = appleLabel,
                    surface = appleSurface,
                    onSurface = appleLabel,
                ),
            ) {
                BrowserScreen()
            }
        }
    }
}
