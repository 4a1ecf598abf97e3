/*
 * Builds the app's single activity, which connects a retained CharactersViewModel to
 * context-backed stores and then draws one Compose screen chosen from the states of its
 * sub-models. BetaEndpoint.load must run before its current value is passed to attachSession. Each
 * sub-model's state flow is collected with lifecycle awareness, and an if/else chain shows the
 * first route whose condition holds. onResume re-checks campaign access. Changing the server logs
 * out, clears every view model and recreates the activity.
 */
package tech.briteno.solaryscharackters

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.briteno.solaryscharackters.ui.theme.BritenoCharacktersTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars get a dark style with scrim 0, which is a fully transparent ARGB color, so
        // content draws behind them with light icons.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(0), navigationBarStyle = SystemBarStyle.dark(0))
        // The provider returns the same retained instance after rotation, but the attach calls
        // below still run on every onCreate.
        val model = ViewModelProvider(this)[CharactersViewModel::class.java]
        // This must come before the next line, because attachSession reads BetaEndpoint.current.
        BetaEndpoint.load(this)
        model.attachSession(SessionStore(this), BetaEndpoint.current)
        model.workshop.attachVault(ItemDraftVault(this))
        model.life.attachMessageDrafts(MessageDraft(this))
        // The updater comes from the same store, so logoutAndRecreate also discards it.
        val updater = ViewModelProvider(this)[AppUpdater::class.java]
        setContent {
            val state by model.state.collectAsStateWithLifecycle()
            val craftState by model.craft.state.collectAsStateWithLifecycle()
            val lifeState by model.life.state.collectAsStateWithLifecycle()
            val accountState by model.account.state.collectAsStateWithLifecycle()
            val spellState by model.spellbook.state.collectAsStateWithLifecycle()
            val workshopState by model.workshop.state.collectAsStateWithLifecycle()
            val inventoryState by model.inventory.state.collectAsStateWithLifecycle()
            val campaignState by model.campaigns.state.collectAsStateWithLifecycle()
            val campaignItemsState by model.campaignItems.state.collectAsStateWithLifecycle()
            val copyState by model.copies.state.collectAsStateWithLifecycle()
            val questState by model.quests.state.collectAsStateWithLifecycle()
            // Keyed on Unit, this runs once each time the content enters composition, so the check
            // repeats after rotation or recreate.
            LaunchedEffect(Unit) { runUpdateCheck(updater) }
            BritenoCharacktersTheme {
                UpdatePanel(updater)
                Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The test server can be changed only while signed out.
                    BetaServerBar(!state.signedIn) { logoutAndRecreate(model) }
                    // weight(1f) gives the route area all the height left below the server bar.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // The first open sub-screen wins; otherwise the character screen is shown.
                        if (craftState.target != null && state.signedIn) {
                            CraftRoute(model.craft)
                        } else if (lifeState.campaign != null && state.signedIn) {
                            LifeRoute(model.life)
                        } else if (accountState.visible) {
                            // remember keeps one AndroidPasskeys per composition, tied to this
                            // activity instance.
                            AccountRoute(model.account, remember { AndroidPasskeys(this@MainActivity) }) {
                                SessionsPanel(remember(model) { model::sessionToken }, remember(model) { model::logout })
                            }
                        } else if (spellState.target != null && state.signedIn) {
                            // After the spellbook is cleared, the copy list may be the next branch
                            // shown, so it is refreshed when a campaign is set.
                            SpellRoute(model.spellbook, { model.spellbook.clear(); if (copyState.campaign != null) model.copies.refresh() })
                        } else if (workshopState.visible && state.signedIn) {
                            // Closing the workshop opens the inventory, so the inventory branch
                            // takes over unless an earlier branch matches.
                            WorkshopRoute(model.workshop, { model.workshop.clear(); model.inventory.open() })
                        } else if (campaignItemsState.campaign != null && state.signedIn) {
                            // The campaign items branch sits above the copies branch, so it must
                            // be cleared first or it would keep winning.
                            CampaignItemsRoute(model.campaignItems) { campaign, copy -> model.campaignItems.clear(); model.copies.openCopy(campaign, copy) }
                        } else if (copyState.campaign != null && state.signedIn) {
                            // A missing name becomes an empty string. remember(model) keeps these
                            // callbacks stable across recompositions.
                            CopyRoute(model.copies, remember(model) { { copy: CampaignCopy -> model.craft.open(CraftTarget(copy.id, copy.fields["name"] ?: "", copy.campaignId, copy.canEdit)) } }, remember(model) { { copy: CampaignCopy -> model.spellbook.open(SpellTarget(copy.id, copy.fields["name"] ?: "", copy.campaignId)) } }) { copy ->
                                val target = SpellTarget(copy.id, copy.fields["name"] ?: "", copy.campaignId)
                                // The target is a remember key, so choosing a different copy
                                // builds a new loader and a new access-lost handler.
                                ActionSummary(target, remember(model, target) { suspend { model.spellbook.loadOverview(target) } }, remember(model, target) { { actionId: Int -> model.spellbook.overviewAccessLost(target, actionId) } })
                            }
                        } else if (questState.visible && state.signedIn) {
                            QuestRoute(model.quests)
                        } else if (campaignState.visible && state.signedIn) {
                            // Each passed open function drives a branch that sits above this one
                            // (quests, copies, campaign items, life), so calling it replaces the
                            // campaign screen.
                            CampaignRoute(model.campaigns, model.quests::open, model.copies::open, model.campaignItems::open, model.life::open)
                        } else if (inventoryState.visible && state.signedIn) {
                            ItemRoute(model.inventory)
                        } else {
                            // This is the fallback. It also shows whenever the user is signed out,
                            // even if some sub-screen state is still set. The callbacks that need
                            // state.detail do nothing while it is null.
                            BritenoScreen(state, model::login, model::logoutDevice, model::createCharacter, model::openCharacter, model::back, model::register, model::showRegistration, { model.account.open() }, updater::show, model::saveCharacter,
                                model::editCharacter, model::dismissError,
                                { state.detail?.let { model.craft.open(CraftTarget(it.id, it.name)) } },
                                { state.detail?.let { model.spellbook.open(SpellTarget(it.id, it.name)) } },
                                { model.workshop.open() }, { model.inventory.open() },
                                { state.detail?.let { model.inventory.open(it.id, it.name) } },
                                { model.campaigns.open() },
                                model::changeEditor, model::refresh, model::closeEditor) {
                                    // The action summary appears only while a character detail is
                                    // open.
                                    state.detail?.let { val target = SpellTarget(it.id, it.name); ActionSummary(target, remember(model, target) { suspend { model.spellbook.loadOverview(target) } }, remember(model, target) { { actionId: Int -> model.spellbook.overviewAccessLost(target, actionId) } }) }
                                }
                        }
                    }
                }
            }
        }
    }
    override fun onResume() {
        super.onResume()
        // A fresh provider call returns the same retained model that onCreate used.
        ViewModelProvider(this)[CharactersViewModel::class.java].verifyCampaignAccess()
    }
    /**
     * logout runs first, while the model is still alive. clear() then calls onCleared on every
     * view model in the store, and recreate builds new ones and reloads the endpoint.
     */
    private fun logoutAndRecreate(model: CharactersViewModel) { model.logout(); viewModelStore.clear(); recreate() }
}
