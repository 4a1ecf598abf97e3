package tech.briteno.solaryscharackters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import tech.briteno.solaryscharackters.ui.theme.background

@Composable
fun LifeRoute(
    controller: LifeController
) {
    val sState = controller.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Every 15 s, refreshes the chat sections while the screen is resumed and nothing is pending.
    LaunchedEffect(controller, lifecycle) {
        while (true) {
            // The delay comes before the check, so the first reload happens 15 s after entry,
            // never immediately. A new controller or lifecycle restarts the effect and resets the
            // timer.
            delay(15_000)
            // This reads the controller's state directly on each tick, because the effect is not
            // restarted when the collected state changes.
            val current = controller.state.value
            if (
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                current.section in listOf("messages", "group") &&
                !current.dirty &&
                !current.loading &&
                !current.saving &&
                !current.uncertain
            ) controller.reload()
        }
    }
    // Both flags survive configuration changes, so an open prompt stays open after rotation.
    val discard = rememberSaveable { mutableStateOf(false) }
    val confirmSave = rememberSaveable { mutableStateOf(false) }
    // The lambda reads sState.value when it runs, not when it is built, so the remembered instance
    // always sees the current saving and dirty flags. Back is ignored while a save is running, and
    // unsaved edits open the discard prompt instead of clearing.
    val back = remember(controller, sState, discard) {
        {
            if (!sState.value.saving) {
                if (sState.value.dirty) discard.value = true
                else controller.clear()
            }
        }
    }
    BackHandler(onBack = back)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
    ) {
    }

    // Only the confirm button discards, through controller.clear(). Dismissing or cancelling keeps
    // the edits.
    if (discard.value) {
        AlertDialog(
            onDismissRequest = { discard.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        discard.value = false
                        controller.clear()
                    }
                ) { Text(text = stringResource(R.string.life_discard)) }
            },
            dismissButton = {
                TextButton(onClick = { discard.value = false }) {
                    Text(text = stringResource(R.string.life_cancel))
                }
            },
            title = {
                Text(
                    text = stringResource(R.string.life_discard_title),
                    fontFamily = guildbrawl,
                )
            },
            text = {
                Text(
                    text = stringResource(R.string.life_discard_body),
                    color = text,
                )
            }
        )
    }
    if (confirmSave.value) {
        // Closing the prompt only hides it. controller.save() runs only from the confirm button.
        AlertDialog(
            onDismissRequest = { confirmSave.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmSave.value = false
                        controller.save()
                    }
                ) { Text(text = stringResource(R.string.life_apply_save)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmSave.value = false }) {
                    Text(text = stringResource(R.string.life_cancel))
                }
            },
            title = {
                Text(
                    text = stringResource(R.string.life_save_title),
                    fontFamily = guildbrawl,
                )
            },
            text = {
                Text(
                    text = stringResource(
                        R.string.life_save_body,
                        sState.value.preview.ifEmpty { sState.value.draft.ifEmpty { sState.value.data?.current?.title.orEmpty() } },
                    ),
                    color = text,
                )
            }
        )
    }
    // The prompt appears only for these four pending actions. Any other pending value shows no
    // dialog. Dismissing or cancelling hands control back to controller.cancel().
    if (sState.value.pending in listOf("publish", "archive", "death", "import")) {
        AlertDialog(
            onDismissRequest = controller::cancel,
            confirmButton = {
                TextButton(onClick = {
                    when (sState.value.pending) {
                        "publish" -> controller.confirmPublish()
                        "archive" -> controller.confirmArchive()
                        "death" -> controller.confirmDeath()
                        else -> controller.confirmImport()
                    }
                }) { Text(text = stringResource(R.string.life_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = controller::cancel) {
                    Text(text = stringResource(R.string.life_cancel))
                }
            },
            title = {
                Text(
                    text = stringResource(R.string.life_confirm_title),
                    fontFamily = guildbrawl,
                )
            },
            text = {
                Text(
                    text = when (sState.value.pending) {
                        "publish" -> stringResource(R.string.life_publish_confirm)
                        "archive" -> stringResource(R.string.life_archive_confirm)
                        "death" -> stringResource(R.string.life_death_confirm)
                        else -> stringResource(R.string.life_import_confirm)
                    },
                    color = text,
                )
            }
        )
    }
}

@Composable
private fun FailureState(
    controller: LifeController,
    sState: androidx.compose.runtime.State<LifeState>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The result is two concentric rings: a 2 dp outer border, a 4 dp gap, then a 1 dp inner
        // border within the 68 dp box.
        Box(
            modifier = Modifier
                .size(68.dp)
                .border(BorderStroke(2.dp, secondary), CircleShape)
                .padding(4.dp)
                .border(BorderStroke(1.dp, secondary), CircleShape),
        )
        Text(
            modifier = Modifier.padding(top = 18.dp),
            text = stringResource(R.string.life_failed_title),
            color = text,
        )
        // Retry uses the same reload as the periodic refresh.
        Button(
            modifier = Modifier.padding(top = 18.dp),
            onClick = controller::reload,
        ) { Text(text = stringResource(R.string.life_retry)) }
    }
}

@Composable
private fun BusyBadge(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        modifier = modifier
            .border(BorderStroke(1.dp, secondary))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        text = text,
        color = secondary,
        fontSize = 11.sp,
        letterSpacing = 1.5.sp,
        fontFamily = jetbrainsmono,
    )
}
