/*
 * Renders a small markdown subset as Compose text. AppleMarkdownText splits the input into blocks
 * and non-blank lines and lays each line out as a bullet row or a plain paragraph. markdownInline
 * turns each line into an AnnotatedString by walking the INLINE regex matches left to right,
 * copying the text between matches unchanged and styling each match as bold, italic or code.
 */
package plus.nadezhda.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import plus.nadezhda.ui.theme.appleLabel
import plus.nadezhda.ui.theme.appleSurface2

/** `**bold**`, `_italic_` (not inside a word) and `` `code` ``. */
private val INLINE = Regex("""\*\*(.+?)\*\*|(?<!\w)_(.+?)_(?!\w)|`([^`]+)`""")

/**
 * Shows a small markdown text: paragraphs split by blank lines, "- " bullet lines, and bold,
 * italic and code spans inside them.
 */
@Composable
fun AppleMarkdownText(text: String) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Blank lines, even ones holding only spaces, separate blocks; the outer trim drops
        // leading and trailing blank lines, and empty input yields one empty block whose lines are
        // all filtered out.
        for (block in text.trim().split(Regex("""\n\s*\n"""))) {
            for (line in block.lines().filter { it.isNotBlank() }) {
                // A line is a bullet when it starts with "- " after leading spaces: for "  - a"
                // only "a" is styled, while a plain line keeps its own leading spaces.
                val bullet = line.trimStart().startsWith("- ")
                val inline = markdownInline(if (bullet) line.trimStart().removePrefix("- ") else line)
                if (bullet) {
                    Row {
                        Text("•", color = appleLabel, modifier = Modifier.padding(end = 8.dp))
                        Text(inline, color = appleLabel, style = MaterialTheme.typography.bodyMedium)
                    }
                } else {
                    Text(inline, color = appleLabel, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

private fun markdownInline(line: String): AnnotatedString = buildAnnotatedString {
    var at = 0
    for (match in INLINE.findAll(line)) {
        append(line.substring(at, match.range.first))
        // Only one of the three groups takes part in a match, and the others destructure as empty
        // strings, so the first non-empty group picks the style; the code group needs at least one
        // character, so the else branch always has text.
        val (bold, italic, code) = match.destructured
        when {
            bold.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) }
            italic.isNotEmpty() -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(italic) }
            else -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = appleSurface2)) {
                append(code)
            }
        }
        // Resume after the closing marker: in "a **b** c" the match spans 2..6, so at becomes 7
        // and " c" is appended after the loop.
        at = match.range.last + 1
    }
    // The tail after the last match, or the whole line when nothing matched.
    append(line.substring(at))
}
