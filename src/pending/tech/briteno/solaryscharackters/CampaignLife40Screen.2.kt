package tech.briteno.solaryscharackters

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import tech.briteno.solaryscharackters.ui.theme.ice
import tech.briteno.solaryscharackters.ui.theme.ink
import tech.briteno.solaryscharackters.ui.theme.muted

// Campaign life screen: header, section tabs, entry list and detail panels.
@Composable
private fun LifeRoute(
    back:()->Unit,
    controller:LifeController,
    state:State<LifeUiState>
){
    // Null keeps the save dialog closed; any non-null value opens it and is passed unchanged to
    // controller.save. remoteAction only ever stores true.
    val confirmSave = remember { mutableStateOf<Boolean?>(null) }
    // Holds the member picked as a new recipient while the draft has unsaved changes, so the
    // switch waits until the discard dialog is confirmed.
    val discard = remember { mutableStateOf<CampaignMember?>(null) }
    BoxWithConstraints(
        Modifier.fillMaxSize()
    ) {
        // One breakpoint drives the tablet background, the 32dp padding and the third tab column.
        val wide = maxWidth>=840.dp
        val density = LocalDensity.current
        // Large font scaling shrinks the effective width, so fewer tabs fit per row
        val screenWidth = maxWidth/density.fontScale
        // The one-column check comes before wide, so it wins at very large font scales. For
        // example, 400dp at fontScale 1.3 is about 307dp, which gives one column. A wide 840dp
        // screen drops to one column only above fontScale 2.5.
        val tabColumns = when{screenWidth<330.dp -> 1 ;wide -> 3;else->2}
        Image(painter=painterResource(if(wide) R.drawable.briteno_bg_main_tablet else R.drawable.briteno_bg_main_mobile),null,Modifier.matchParentSize(),contentScale=ContentScale.Crop)
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(if(wide)32.dp else 16.dp).verticalScroll(rememberScrollState()),verticalArrangement= Arrangement.spacedBy(12.dp),horizontalAlignment=Alignment.Start){
            Image(painterResource(R.drawable.briteno_logo_horizontal),"Briteno",Modifier.fillMaxWidth().height(44.dp),contentScale=ContentScale.Fit)
            TextButton(back,enabled=!state.value.saving){
                Spacer(Modifier.width(8.dp))
                Text("Kampagnen")
            }
            Text(state.value.campaign?.name.orEmpty(),color=ink,style=MaterialTheme.typography.headlineMedium)
            Text("Sitzungen · Notizen · NPCs · Nachrichten",color=ice)
            // Saving or loading disables most actions and shows the progress bar.
            val busy = state.value.saving || state.value.loading
            if(busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.value.error?.let{
                Text(it,color=MaterialTheme.colorScheme.error)
                // Retry is offered only for the message and group sections. Other sections recover
                // through the refresh button.
                if(state.value.section in listOf("messages","group")) TextButton({controller.retry()},enabled=!state.value.saving){
                    Icon(Icons.Default.Refresh,null)
                    Spacer(Modifier.width(8.dp))
                    Text("Erneut laden")
                }
            }
            if(state.value.campaign?.status=="dormant") Text("Kampagne ruht. Spieländerungen sind gesperrt; private Nachrichten bleiben möglich.",color=ice)
            // The campaign NPC tab is appended only for the DM, so non-DM users see five tabs.
            val tabs = listOf("session"to "Sitzungen","shared" to "Freigegebene NPC-Notizen","messages" to "Private Nachrichten","group" to "Kampagnengruppe","catalog" to "Globales NPC-Archiv")+
                    if(state.value.campaign?.isDm()==true) listOf("npc"to "Kampagnen-NPCs") else emptyList()
            // Rows may be short. Five tabs in three columns give rows of 3 and 2, and weight(1f)
            // stretches the last row's buttons across the full width.
            tabs.chunked(tabColumns).forEach { rowTabs ->
                Row(horizontalArrangement=Arrangement.spacedBy(8.dp),   verticalAlignment = Alignment.Top
                ){
                    // Switching sections is disabled while busy or while the form is dirty, so
                    // unsaved edits cannot be replaced by another section's rows.
                    rowTabs.forEach {(id,label)->OutlinedButton({controller.setSection(id)},Modifier.weight(1f), enabled=!busy&&!state.value.dirty) {
                            Text(
                                text = label,
                                textAlign = TextAlign.Center
                            )

                    }}
                }
            }
            TextButton({controller.refresh()},enabled=!busy) {
                Icon(Icons.Default.Refresh,null)
                Spacer(Modifier.width(8.dp))
                Text("Aktualisieren")
            }
            // An open form replaces the whole list and detail view until closeForm clears the
            // fields.
            if(state.value.fields!=null) BritenoPanel{
                val form = state.value.fields!!
                // A private message counts as soon as either the form or the screen state carries
                // a recipient. This also skips schema validation on the save button.
                val createPrivate = form.recipient!=null || state.value.recipient!=null
                Text(if(form.id==null)"Neu" else "Bearbeiten",color=ink,style=MaterialTheme.typography.titleLarge)
                if(state.value.section=="catalog") Text("GlobaleTers-Archivkarte ohne Kampagnenzuordnung.",color=muted)
                else Text(if(createPrivate)"Private Nachricht an ausgewähltes aktives Mitglied."
                else if(state.value.section in listOf("group","messages"))"Als Kampagnengruppenankündigung an alle jetzt aktiven Mitglieder senden."
                else "Kampagnenzugehörig; wird nach Überwachung serverseitig kompensierbar erstellt.",color=muted)
                if(state.value.uncertain) Text("Server-Status unsicher. Erst Aktualisieren.",color=MaterialTheme.colorScheme.error)
                fun remoteAction() {
                    // A dirty form goes straight to saveRemote without a dialog. A clean form
                    // first asks for confirmation, which then calls save(true).
                    if (state.value.dirty) controller.saveRemote() else confirmSave.value = true
                }
                // An existing entry (id set) cannot change its recipient. With unsaved edits, a
                // recipient change goes through the discard dialog instead of applying at once.
                LifeFieldInput(state.value.recipient!=null,form.values["sender_id"]==form.recipient,state.value.members.associate{it.id to "@${it.username} · ${it.role}"},recipientLocked = form.id!=null,onRecipient = { recipient ->
                    if (state.value.dirty)
                        discard.value = recipient
                    else
                        controller.selectPrivateMessageRecipient(recipient)
                }) { id, value ->
                    controller.updateField(id, value) }
                Row(horizontalArrangement= Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ){
                    Button({controller.closeForm()},enabled=!state.value.saving,modifier = Modifier.weight(1f, fill = false),){Row(verticalAlignment = Alignment.CenterVertically){Icon(Icons.AutoMirrored.Filled.ArrowBack,null)
                    Text("Zurück")}}
                    // Saving stays blocked while a save runs or the server state is uncertain.
                    // Only private messages may bypass the required-field check.
                    Button({remoteAction()},enabled=!state.value.saving&&!state.value.uncertain&&(createPrivate||valid(form.values,state.value.schema)),modifier = Modifier.weight(1f, fill = false),){Row(verticalAlignment = Alignment.CenterVertically){Icon(Icons.Default.Save,null)
                    Spacer(Modifier.width(8.dp))
                    // Order decides the label. Dirty wins over everything, then a private
                    // recipient, small, inbox, a new entry, and announcement sections. Only then
                    // does it fall back to plain save.
                    Text(if(state.value.dirty)"Ändern überprüfen" else when {state.value.fields?.recipient!=null -> "Senden"
                    state.value.fields?.small == true -> "Kurzregel speichern"
                    state.value.fields?.inbox == true -> "Postfach als gelesen markieren"
                    state.value.fields?.id==null ->"Erstellen"
                    state.value.section in listOf("group","messages")->"Ankündigung senden"
                    else ->"Speichern"})}}
                }
            } else {
                fun labelFor(key:String)=state.value.schema.firstOrNull{it.key==key}?.label ?: key
                // Creating sessions or campaign NPCs needs the DM and an active campaign. A
                // dormant campaign hides the button.
                if(state.value.section in listOf("session","npc")&&state.value.campaign?.isDm()==true&&state.value.campaign?.status=="active"){
                    Button({controller.add()},enabled=!busy&&!state.value.uncertain){Icon(Icons.Default.Add,null);Spacer(Modifier.width(8.dp));Text("Neu")}
                }
                if(state.value.section=="group"){
                    Text("Ausdrücklich an alle jetzt aktiven Kampagnenmitglieder einschließlich DM. Keine private Nachricht. Neue oder wiederaufgenommene Mitglieder erhalten keine früheren Nachrichten automatisch.",color=muted)
                    Button(controller::add,enabled=!busy&&!state.value.uncertain) {
                        Icon(Icons.Default.Chat,null)
                        Spacer(Modifier.width(8.dp))
                        Text("Gruppennachricht senden")
                    }
                }
                if(state.value.section=="messages"){
                    Text("Nur beteiligte aktive Mitglieder sehen ihre Nachrichten. Gespeichert bedeutet nicht zugestellt. Lesebestätigung erst nach ausdrücklicher Anzeige.",color=muted)
                    Button(controller::add,enabled=!busy&&!state.value.uncertain){Icon(Icons.Default.Chat,null);Spacer(Modifier.width(8.dp));Text("Private Nachricht senden")}
                    Text("Gespräch: ${state.value.recipient?.username ?: "Alle eigenen Gespräche"}",color=ice)
                    state.value.members.forEach{member->TextButton({controller.selectPrivateMessageRecipient(member)},enabled=!busy){Text("Nachricht an @${member.username}")}}
                }
                // The hint is suppressed while loading, so an empty list is not reported before
                // the rows arrive.
                if(state.value.rows.isEmpty() && !busy) Text("Noch keine Einträge.",color = muted)
                val activeRecipient = state.value.recipient
                // Filtering applies only in messages with a selected recipient. It keeps rows
                // where that member is sender or recipient.
                state.value.rows.filter { row ->
                    state.value.section != "messages" || activeRecipient == null ||
                            row.data["sender_id"] == activeRecipient.id ||
                            row.data["recipient_id"] == activeRecipient.id
                }.forEach{row->
                    BritenoPanel {
                        // The title is the first non-blank field in this order, falling back to
                        // "Eintrag".
                        val rowTitle = listOf("display_name","summary","question","promise","title","body").firstNotNullOfOrNull{row.data[it]?.takeIf(String::isNotBlank)} ?: "Eintrag"
                        Text(rowTitle,color= ink,style=MaterialTheme.typography.titleMedium)
                        if (row.inbox && row.data["read_at"] == null) Text("Neu", color = ice)
                        // In shared, aliases appear only when longer than 2 characters and are cut
                        // to 600 characters.
                        when (state.value.section) {
                            "session"->Text("SL: ${row.data["answer"]}\nSpieler: ${row.data["repeated_question"]}\nZusage: ${row.data["promise"]}")
                            "shared"->Text("${row.data["display_name"]}${if((row.data["aliases"]?.length ?: 0)>2)"\nAliase: ${row.data["aliases"]?.take(600)}"else""}\n\n${row.data["public_summary"]}\n\nNächster Kontakt: ${row.data["next_contact"]}")
                            "catalog"->Text(catalogPreview(row.data), color = muted)
                            "messages" -> Text(
                                listOf(
                                    row.data["body"], row.data["image_interpretation"],
                                    row.data["read_at"]?.let { "Gelesen: $it" } ?: "Ungelesen"
                                ).filter { !it.isNullOrBlank() }.joinToString("\n")
                            )
                            else -> Text(
                                (if (row.deleteRequested) "Löschung in Überprüfung\n" else "") +
                                        listOf("display_name", "next_contact").mapNotNull { key ->
                                            row.data[key]?.takeIf(String::isNotBlank)
                                                ?.let { "${labelFor(key)}: $it" }
                                        }.joinToString("\n")
                            )
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            TextButton(
                                { controller.select(row) },
                                modifier = Modifier.weight(1f, fill = false)
                            ) { Text("Öffnen") }
                            // The read button appears only for unread inbox messages.
                            if (state.value.section == "messages" && row.inbox && row.data["read_at"] == null) {
                                Button(
                                    { controller.confirmRead(row) },
                                    enabled = !busy && !state.value.uncertain,
                                    modifier = Modifier.weight(1f, fill = false),
                                ) {
                                    Text("Gelesen")
                                }
                            }
                            // Messages are always editable. Other rows lock editing once deletion
                            // is requested or the row is imminent.
                            if (
                                state.value.section == "messages" ||
                                (!row.deleteRequested && !row.imminent)
                            ) {
                                TextButton(
                                    { controller.edit(row) },
                                    enabled = !busy && !state.value.uncertain,
                                    modifier = Modifier.weight(1f, fill = false),
                                ) {
                                    Text("Bearbeiten")
                                }
                            }
                            // Deletion requests exist only outside messages and only for
                            // campaign-bound rows. Rows without a campaign never offer it.
                            if (
                                state.value.section != "messages" &&
                                row.campaign != null && !row.deleteRequested &&
                                !row.imminent
                            ) {
                                TextButton(
                                    { controller.delete(row) },
                                    enabled = !busy && !state.value.uncertain,
                                    modifier = Modifier.weight(1f, fill = false),
                                    colors = ButtonDefaults.textButtonColors(
                                        contentColor =
                                            MaterialTheme.colorScheme.error
                                    )
                                ) { Text("Löschung anfragen") }
                            }
                        }
                    }
                }
                if(state.value.more) TextButton({controller.more()},enabled=!busy){Text("Mehr")}
                state.value.selected?.let { row ->
                    BritenoPanel {
                        Text(
                            "Eintrag",
                            color = ink,
                            style = MaterialTheme.typography.titleLarge
                        )
                        // Sender and recipient ids are left out here and shown below as member
                        // names instead.
                        row.data
                            .filterKeys { it != "recipient_id" && it != "sender_id" }
                            .forEach { (key, value) ->
                                OutlinedTextField(
                                    row.data[key] ?: "",
                                    {},
                                    Modifier.fillMaxWidth(),
                                    readOnly = true,
                                    label = { Text(labelFor(key)) }
                                )
                            }
                        // Names are resolved against the current member list. An id that is not
                        // found shows "Nicht ermittelbar", and the line is hidden when neither id
                        // matches.
                        val sender = state.value.members.find { it.id == row.data["sender_id"] }
                        val recipient =
                            state.value.members.find { it.id == row.data["recipient_id"] }
                        if (sender != null || recipient != null) Text(
                            "Zuordnung: ${sender?.displayName ?: sender?.username ?: "Nicht ermittelbar"} → ${recipient?.displayName ?: recipient?.username ?: "Nicht ermittelbar"}",
                            color = muted
                        )
                        (row.data["image_interpretation"]
                            ?: row.data["image_reference"])?.takeIf(String::isNotBlank)?.let {
                            // The image interpretation is preferred, with the raw reference as
                            // fallback. Blank values show nothing.
                            Text(it, color = ice)
                        }
                        // Deletion and retention warnings apply only to rows that are not inbox
                        // rows.
                        if (!row.inbox && row.deleteRequested) Text(
                            "Löschung ist bereits in Überprüfung.",
                            color = MaterialTheme.colorScheme.error
                        )
                        if (!row.inbox && row.imminent) Text(
                            "Aufbewahrungszeitraum ist aktiv; Änderung und eigener Löschantrag bleiben gesperrt.",
                            color = MaterialTheme.colorScheme.error
                        )
                        if (row.inbox && row.data["read_at"] != null) Text(
                            "Gelesen: ${row.data["read_at"]}",
                            color = ice
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            if (state.value.section == "messages" && row.inbox && row.data["read_at"] == null) Button(
                                { controller.confirmRead(row) },
                                enabled = !busy && !state.value.uncertain,
                                modifier = Modifier.weight(1f, fill = false)
                            ) { Text("Als gelesen bestätigen") }
                            if (
                                state.value.section == "messages" ||
                                (!row.deleteRequested && !row.imminent)
                            ) TextButton({
                                // Reads the selection at click time, so the edit uses the latest
                                // selected row rather than the one captured when the panel was
                                // composed.
                                val selectedRow = state.value.selected ?: row
                                controller.edit(selectedRow)
                            }, enabled = !busy && !state.value.uncertain) { Text("Bearbeiten") }
                            if (state.value.section != "messages" && row.campaign != null && !row.deleteRequested && !row.imminent) TextButton(
                                { controller.delete(row) },
                                enabled = !busy && !state.value.uncertain,
                                colors = ButtonDefaults.textButtonColors(
                                    MaterialTheme.colorScheme.error
                                )
                            ) { Text("Löschung anfragen") }
                            TextButton({ controller.select(null) }) { Text("Schließen") }
                        }
                    }
                }
            }
        }
    }
    // Dismissing the dialog, or pressing cancel, clears the state without saving.
    confirmSave.value?.let{choice->
        AlertDialog({confirmSave.value=null},confirmButton={
            TextButton({confirmSave.value=null;controller.save(choice)}){Text("save")}
        },dismissButton={
            TextButton({confirmSave.value=null}){Text("cancel")}
        },title={Text("Speichern überprüfen")},text={Text("Keine Überschreibung vorhandener Werte. Niemals jemandem sagen, wer \"X\" ist. Originale personenbezogene Nachrichten bleiben: Bleibt es zugänglich? Wird der Inhalt iOS/Contentful zugänglich gemacht? Als spätere Änderung prüfen.")})
    }
    // Confirming selects the stored member, and controller.selectPrivateMessageRecipient replaces
    // the dirty draft. Cancel keeps the draft and the old recipient.
    discard.value?.let{choice->
        AlertDialog({discard.value=null},confirmButton={
            Button({discard.value=null;controller.selectPrivateMessageRecipient(choice)}){Text("discard")}
        },dismissButton={
            TextButton({discard.value=null}){Text("cancel")}
        },title={Text("Entwurf wird verworfen.")})
    }
}

/**
 * Every required field needs a non-blank value, and a missing key counts as blank. An empty schema
 * or one with only optional fields is always valid.
 */
private fun valid(values:Map<String,String>,schema:List<LifeField>)=schema.all{field->
    !field.required || values[field.key].isNullOrBlank() ==false }
