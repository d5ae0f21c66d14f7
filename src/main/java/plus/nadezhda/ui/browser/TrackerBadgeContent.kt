/*
 * Draws the floating badge's content: a green shield icon with its accessibility label, then the
 * current value of TrackerBlocker.blockedCount as text, in a padded row centred vertically.
 */
package plus.nadezhda.ui.browser

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plus.nadezhda.tracker.TrackerBlocker
import plus.nadezhda.ui.theme.appleGreen

/** Содержимое плавающего бейджа: щит и число заблокированных трекеров. */
@Composable
fun TrackerBadgeContent() {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Shield, "Заблокировано трекеров", Modifier.size(16.dp), tint = appleGreen)
        Spacer(Modifier.width(6.dp))
        // The count is shown as plain digits read when this composes; BrowserScreenTest raises a
        // progress event before checking that it reads "2" after two blocked requests.
        Text(TrackerBlocker.blockedCount.toString(), style = MaterialTheme.typography.labelMedium)
    }
}
