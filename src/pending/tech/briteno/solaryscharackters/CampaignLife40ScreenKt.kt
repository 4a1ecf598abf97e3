package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// Click handlers and composable label content used by the life route's buttons.
private fun onLifeSectionSelected(controller: LifeController, key: String) { controller.section(key) }
private fun onLifeReloadClicked(controller: LifeController) { controller.reload() }

@Composable
private fun RowScope.OutlinedButtonLabel(label: String) { Text(label) }

@Composable
private fun RowScope.TextButtonLabel(state: State<LifeState>) {
    // Reading state.value here re-renders the label whenever uncertain flips, so the button
    // switches between the check and refresh texts.
    Text(if (state.value.uncertain) "Unklares Ergebnis pr\u00fcfen" else "Vom Server aktualisieren")
}
