/*
 * Draws a full-width card with rounded corners, the panel colors and a 1 dp border, and stacks an
 * optional back button, title and muted subtitle above the caller's content in a padded column.
 * Each header part appears only when its argument is non-null, so a call with only content gives a
 * bare card.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.briteno.solaryscharackters.ui.theme.border
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted
import tech.briteno.solaryscharackters.ui.theme.panel

// The bordered card that the screens group their content in; with a title it heads a page.
@Composable
fun BritenoPanel(
    modifier: Modifier = Modifier,
    title: String? = null,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(modifier.fillMaxWidth(), color = panel, contentColor = ink, shape = RoundedCornerShape(12.dp), border = BorderStroke(1.dp, border)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The back button comes first, ahead of the title. When onBack is null it is left out
            // entirely rather than shown disabled.
            onBack?.let { TextButton(onClick = it) { Text("Zurück") } }
            title?.let { Text(it, style = MaterialTheme.typography.headlineSmall) }
            subtitle?.let { Text(it, color = muted) }
            // content runs in this ColumnScope, so its children get the same 8 dp spacing as the
            // header items above them.
            content()
        }
    }
}
