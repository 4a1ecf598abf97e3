/*
 * Turns the raw JSON list of sessions into selectable game days for a craft form. sessionDays
 * walks each active session and pairs every positive day number with a label built from the
 * session's title, its date and the day. CraftDay shows those pairs as a dropdown that writes back
 * the bare day number, or a plain text field when the target has no campaign. The two text helpers
 * convert between a bracketed list and the bare text shown for editing, so " [3, 5] " becomes "3,
 * 5" and back to "[3, 5]".
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONArray
import tech.briteno.solaryscharackters.ui.theme.muted

// Lists every positive game day of the active sessions as (day number, display label).
internal fun sessionDays(raw:String):List<Pair<String,String>>{val rows=JSONArray(raw);val result=mutableListOf<Pair<String,String>>();for(index in 0 until rows.length()){
// Example: a row with status "active" and game_days [0, 2, 3] adds two entries, "2" and "3". A
// missing data object, title or date throws JSONException.
val row=rows.getJSONObject(index);if(row.optString("status")!="active")continue;val d=row.getJSONObject("data");val days=d.optJSONArray("game_days")?:continue
// The same day number can appear in several sessions and is listed once per session, so the button
// shows the label of the first match. Days of zero or below are dropped.
for(dayIndex in 0 until days.length()){val number=days.getInt(dayIndex);if(number>0)result+=Pair(number.toString(),"${d.getString("title")} · ${SessionDate.display(d.getString("date"))} · Spieltag $number")}};return result
}

@Composable
internal fun CraftDay(s:CraftState,value:String,onChange:(String)->Unit,enabled:Boolean){
 val campaign=s.target?.campaign
 // Without a campaign, free text entry replaces the session picker.
 if(campaign==null){OutlinedTextField(value,onChange,enabled=enabled,label={Text("Kampagnen-App-Tag")});return}
 // The options are rebuilt from s.sessions on every recomposition, while the open flag is local to
 // this composable and starts closed.
 val options=sessionDays(s.sessions);var open by remember{mutableStateOf(false)};Box(contentAlignment=Alignment.TopStart){
 // A value matching no listed day shows the placeholder. With no days the button is disabled, so
 // only the hint below explains why.
 OutlinedButton({open=true},Modifier.fillMaxWidth(),enabled=enabled&&options.isNotEmpty()){Text(options.find{it.first==value}?.second?:"Sitzung und Spieltag auswählen")}
 // Picking an item passes only the day number as text to onChange, which the find above then
 // matches again to show the label.
 DropdownMenu(open,{open=false}){options.forEach{(number,label)->DropdownMenuItem(text={Text(label)},onClick={onChange(number);open=false})}}}
 if(options.isEmpty())Text("Der DM muss in einer Kampagnensitzung zuerst die zugehörigen Spieltage festlegen. Eine Sitzung kann mehrere Spieltage enthalten.",color=muted)
 Text("Die Spieltagsnummer bezeichnet denselben Kampagnentag, auch über mehrere Sitzungen. Die Auswahl setzt kein Zeitbudget zurück.",color=muted)
}

/**
 * Strips one bracket pair after trimming, e.g. " [3, 5] " becomes "3, 5".
 */
internal fun sessionDaysText(raw:String):String=raw.trim().removePrefix("[").removeSuffix("]")

/**
 * Blank input yields "[]".
 */
internal fun sessionDaysInput(text:String):String="[${text.trim()}]"
