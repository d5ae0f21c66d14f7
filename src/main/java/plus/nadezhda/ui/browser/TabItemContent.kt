/*
 * Renders one entry of a lazy tab list as a rounded card with an icon, the tab's title and URL,
 * and a close button. The class is built once with the displayed items and the full tab list, then
 * invoked for each lazy index. Each call maps the displayed item back to its position in the full
 * list. That position drives both the selected highlight and the index handed to onSelect and
 * onClose.
 */
package plus.nadezhda.ui.browser

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.SquareFoot
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import plus.nadezhda.ui.theme.appleLabel
import plus.nadezhda.ui.theme.appleLabel2
import plus.nadezhda.ui.theme.appleSurface
import plus.nadezhda.ui.theme.appleSurface2

/**
 * Two index spaces meet here: the lazy index reads items, while activeIndex and the callback
 * arguments are positions in tabs.
 */
internal class TabItemContent(
    private val items: List<Tab>,
    private val tabs: List<Tab>,
    private val activeIndex: Int,
    private val onSelect: (Int) -> Unit,
    private val onClose: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val tab = items[index]
        // indexOf compares with equals and returns the first match, so for an item missing from
        // tabs this is -1, which both callbacks then receive.
        val tabIndex = tabs.indexOf(tab)
        val selected = tabIndex == activeIndex
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = { onSelect(tabIndex) },
                    ),
            shape = RoundedCornerShape(14.dp),
            color = if (selected) appleSurface2 else appleSurface,
            contentColor = appleLabel,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = null,
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Rounded.SquareFoot,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = appleLabel2,
                )
                Spacer(modifier = Modifier.width(10.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = tab.title,
                        style = MaterialTheme.typography.titleMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        text = tab.url,
                        color = appleLabel2,
                        style = MaterialTheme.typography.labelMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                IconButton(
                    onClick = { onClose(tabIndex) },
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription = null,
                    )
                }
            }
        }
    }
}
