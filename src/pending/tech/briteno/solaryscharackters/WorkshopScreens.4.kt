package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Any action other than "finish", "publish" or "discard" gets the unsaved-input warning. "publish"
 * shows state.preview when set and otherwise the raw payload.
 */
@Composable
private fun WorkshopContent(action:String, state:WorkshopState, onReason:(String)->Unit, imageConsent:MutableState<Boolean>) { Column(Modifier.verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(12.dp)){ when(action){ "finish"->{val p=forgePreview46(state.payload,state.components);Text(workshopDescription(p));Text("Das Item bleibt privat. Der Server prüft die vollständigen Angaben. Veröffentlichung erfolgt separat.")}; "publish"->{Text(workshopDescription(state.preview?:state.payload));if(!JSONObject(state.payload).isNull("image_id")){Row(horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.Top){Checkbox(checked=imageConsent.value,onCheckedChange={imageConsent.value=it});Text("Ich gebe auch das Itembild ausdrücklich für alle angemeldeten Nutzer frei.")}};Text("Diese Version bleibt unveränderlich und für alle angemeldeten Nutzer lesbar. Keine automatische Kampagnenzulassung oder Inventarübernahme.");OutlinedTextField(state.reason,onReason,modifier=Modifier.fillMaxWidth(),label={Text("Anlass")})}; "discard"->Text("Der gespeicherte Entwurf wird geschlossen. Ungespeicherte Änderungen gehen verloren. Veröffentlichte Versionen bleiben erhalten."); else->Text("Nicht gespeicherte Eingaben gehen verloren. Bei unklarem Speicherergebnis zuerst die Serverliste kontrollieren, bevor du einen neuen Entwurf anlegst.")}} }

/**
 * Enabled only while not busy. For "publish" the reason must also pass catalogReason, and a
 * payload with a non-null image_id also needs the consent box ticked. The image_id test must match
 * the one in WorkshopContent, or the button could wait on a box that is never shown. A payload
 * that is not valid JSON makes JSONObject throw.
 */
@Composable
private fun WorkshopConfirmButton(onConfirm:()->Unit,state:WorkshopState,action:String,imageConsent:MutableState<Boolean>) { TextButton(onConfirm,enabled=!state.busy&&(action!="publish"||catalogReason(state.reason)&&(JSONObject(state.payload).isNull("image_id")||imageConsent.value))){Text(if(action=="publish")"Ausdrücklich veröffentlichen" else "Bestätigen")} }

@Composable
private fun WorkshopCancelButton(onCancel:()->Unit) { TextButton(onCancel){Text("Abbrechen")} }
