/*
 * Draws a single-line browser address field. The caller owns the text: every edit goes out through
 * onTextChange, and the field shows whatever value comes back in. A local focus flag chooses
 * between the placeholder and the clear button. The Go key on the keyboard calls onSubmit. A
 * static dot marks loading.
 */
package plus.nadezhda.ui.browser

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plus.nadezhda.ui.theme.appleLabel
import plus.nadezhda.ui.theme.appleLabel2
import plus.nadezhda.ui.theme.appleSurface2

/**
 * Адресная строка: поле ввода с иконкой замка или поиска, кнопкой очистки
 * при фокусе и индикатором загрузки.
 */
@Composable
fun AddressBar(
    text: String,
    loading: Boolean,
    onTextChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onClear: () -> Unit = { onTextChange("") },
    modifier: Modifier = Modifier,
    placeholder: String = "Поиск или адрес",
) {
    // Set by onFocusChanged on the text field and read by both the placeholder check and the
    // clear-button check, so focus changes recompose this bar.
    var focused by remember { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    // This can be null when no software keyboard controller is present, so the Go handler uses a
    // safe call and just skips hiding in that case.
    val kbd = LocalSoftwareKeyboardController.current

    Row(
        modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(appleSurface2, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only an encrypted "https" address shows the lock. Everything else, plain "http" included,
        // shows the search icon.
        Icon(
            if (text.startsWith("https")) Icons.Rounded.Lock else Icons.Rounded.Search,
            null,
            Modifier.size(16.dp),
            tint = appleLabel2,
        )
        Spacer(Modifier.width(8.dp))
        // The weight makes the field take all width left over after the icon, the clear button and
        // the dot, which pushes those to the trailing edge.
        Box(Modifier.weight(1f)) {
            // The placeholder is drawn under the field in the same Box. It shows only when the
            // text is empty and the field is unfocused, so tapping an empty bar hides it before
            // anything is typed.
            if (text.isEmpty() && !focused) {
                Text(placeholder, color = appleLabel2, style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The value always comes from the caller's text, so a caller that ignores onTextChange
            // leaves the field unchanged. On Go, onSubmit runs first and the keyboard is hidden
            // afterwards.
            BasicTextField(
                value = text,
                onValueChange = onTextChange,
                singleLine = true,
                textStyle = TextStyle(color = appleLabel, fontSize = MaterialTheme.typography.bodyMedium.fontSize),
                cursorBrush = SolidColor(appleLabel),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = {
                    onSubmit(); kbd?.hide()
                }),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(requester)
                    .onFocusChanged { focused = it.isFocused },
            )
        }
        // Needs both conditions: an unfocused bar with text shows no clear button. By default
        // onClear passes an empty string to onTextChange, so the field empties through the
        // caller's state.
        if (text.isNotEmpty() && focused) {
            IconButton(onClick = onClear, modifier = Modifier.size(24.dp)) {
                Icon(Icons.Rounded.Cancel, "Очистить", Modifier.size(16.dp), tint = appleLabel2)
            }
        }
        // The spacer sits inside this branch, so no gap is left at the end when loading is false.
        if (loading) {
            Spacer(Modifier.width(8.dp))
            LoadingDot()
        }
    }
}

/**
 * An 8dp circle filled with the theme's primary colour. It has no animation, so it only shows
 * whether a page is loading.
 */
@Composable
private fun LoadingDot() {
    Box(
        Modifier
            .size(8.dp)
            .background(MaterialTheme.colorScheme.primary, CircleShape)
    )
}
