/*
 * Holds the rule text of each species and slices it for a reference dialog. speciesTraits is the
 * single source. speciesFeatures cuts it into leveled features at its "Level" marker lines, and
 * speciesIntroduction takes the prose before the first one. SpeciesTraits shows a button that
 * opens the dialog, where the features are split into unlocked and later sections by the character
 * level. Nothing is cached: every call and recomposition parses the text again, and since both
 * functions only read the map, they return equal results for the same name.
 */
package tech.briteno.solaryscharackters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The parsing functions below depend on the layout of each value. It needs an intro, then the
 * header lines "Stufe", "Merkmal" and "Regel", then features that each start on their own "Level
 * 1", "Level 6" or "Level 12" line, and finally a single "Quelle:" line. Changing any of these
 * markers changes what is shown as intro, feature text or citation.
 */
val speciesTraits: Map<String, String> =
    mapOf(
"Dragonkind" to """Briteno 2.0 verwendet keine Attributsboni durch Völker. Die folgenden Eigenschaften bilden die
drakonische Biologie und kulturelle Prägung der Dragonkind ab, ohne eine zweite Klassenprogression zu
schaffen.
Biologische Grundmerkmale
Drakonischer Körper. Dragonkind besitzen Schuppen, Krallen und eine körperlich robuste drakonische
Anatomie. Diese Merkmale ersetzen keine Rüstungs- oder Waffenregeln.
Elementares Blut. Wähle bei Charaktererstellung eine dominante Blutlinie. Du besitzt Resistenz gegen
ihren Schadenstyp: Rot - Feuer; Blau - Eis; Grün - Gift; Gelb - Blitz; Weiß - Eis; Schwarz - Säure.
Kaltblütig. Dragonkind sind biologisch kaltblütig. Dies ist zunächst ein erzählerisches Grundmerkmal und
erzeugt ohne besondere Fähigkeit keine zusätzliche Resistenz oder Verwundbarkeit.
Stufe
Merkmal
Regel
Level 1
Blut des Drachen
Wähle deine dominante Blutlinie. Die zugehörige elementare Resistenz ist Teil
deiner Biologie.
Level 6
Erhabene Erscheinung
Wähle Einschüchtern oder Überzeugen. Du erhältst Expertise in der
gewählten Fertigkeit. Dieses Volksmerkmal kostet keine Eigenheitspunkte.
Level 12
Erbe des Drachenblutes
Einmal pro Long Rest kannst du nach einem misslungenen Stärke-,
Konstitutions- oder Charisma-Rettungswurf erklären, dass dein Drachenblut
sich gegen die Schwäche aufbäumt. Der Rettungswurf gilt stattdessen als
bestanden.
SONDERSEGEN DRAKHORS - KEIN REGULÄRES VOLKSMERKMAL
Odemwaffe und Flügel gehören nicht zur normalen Dragonkind-Progression. Seit Kaelthyrs Wandel kann
Drakhor einzelnen Kindern einen Odem als persönlichen göttlichen Segen verleihen. Flügel wären ein
noch außergewöhnlicheres Zeichen. Solche Gaben entstehen ausschließlich durch Geschichte, göttliche
Erwählung oder besondere Ereignisse.
Die sechs Blutlinien
Schwarm
Element
Typisches kulturelles Bild
Rot
Feuer
Gilt als besonders stark und körperlich mächtig.
Blau
Eis
Häufig mit hoher magischer Begabung verbunden.
Grün
Gift
Besitzt den Ruf von List und Hinterhältigkeit.
Gelb
Blitz
Seit Drakhors Erhebung oft als besonders gottnahe Linie betrachtet.
Weiß
Eis
Extrem selten; mit Schneesturm und eisiger Wildnis verbunden.
Schwarz
Säure
Extrem selten; kulturell häufig mit Tod und Endlichkeit verbunden.
Mechanischer Sonderfall Mischblut. Die reguläre Spieleroption wählt eine dominante Blutlinie. Eine echte
zweifach ausgeprägte Anomalie ist keine Standardoption des Volkes, sondern ein besonderer

Charakterhintergrund und wird mit der Spielleitung abgestimmt.

Quelle: Briteno 2.0 • Dragonkind • Volksübersicht v2.1 · Abschnitt 17, Seite 7/8""",
"Dunkelelfen" to """Briteno 2.0 verwendet keine Attributsboni durch Völker. Die folgenden Eigenschaften verbinden
gemeinsame elfische Biologie mit der kulturellen Prägung durch Dunkelheit, verborgene Forschung und
das Lesen anderer Wesen.
Biologische Grundmerkmale
Elfische Dunkelsicht. Du kannst auch bei schwachem Licht und in natürlicher Dunkelheit zuverlässig
sehen. Dieses Grundmerkmal besitzen alle drei elfischen Völker.
Stufe
Merkmal
Regel
Level 1
Blick durch die Finsternis
Du kannst innerhalb von 30 ft auch durch magisch erzeugte
Dunkelheit sehen, sofern der Effekt dies nicht ausdrücklich
verhindert.
Level 6
Gelehrter des Verbotenen
Du erhältst Expertise auf Arcana. Besitzt du bereits Expertise auf
Arcana, wähle stattdessen Investigation.
Level 12
Lies die Absicht
Du erhältst Expertise auf Insight. Besitzt du bereits Expertise auf
Insight, wähle stattdessen Deception oder Investigation.
Diese Merkmale bilden typische biologische und kulturelle Prägungen ab. Ein Dunkelelf kann offenherzig, religiös,
moralisch oder vollkommen uninteressiert an dunkler Magie sein. Ungewöhnlich bedeutet in Briteno nicht verboten.

Quelle: Briteno 2.0 • Dunkelelfen • Volksübersicht v1.1 · Abschnitt 17, Seite 7""",
"Gnome" to """Briteno 2.0 verwendet keine Attributsboni durch Völker. Die folgenden Eigenschaften bilden gnomische Prägung
ab, ohne eine zweite Klassenprogression zu schaffen.
Stufe
Merkmal
Regel
Level 1
Neugier
Vorteil auf Investigation-Proben, wenn du einen Gegenstand,
Mechanismus, eine Konstruktion oder eine physische Ursache
untersuchst.
Level 6
Erfindergeist
Du erhältst Expertise auf Investigation. Besitzt du dort bereits
Expertise, wähle stattdessen ein Handwerk, in dem du geübt bist.
Level 12
Verbesserung statt Stillstand
Einmal pro Long Rest kannst du nach einem fehlgeschlagenen
Investigation- oder Handwerkswurf denselben Wurf sofort wiederholen.
Der zweite Versuch beschreibt eine veränderte Herangehensweise; sein
Ergebnis zählt.
Designhinweis: Technologie
Die Volksmerkmale geben keinem Gnom automatisch Baupläne, Schusswaffenwissen oder Erfindungen. Sie
verstärken die Fähigkeit, physische Probleme zu untersuchen, zu verstehen und aus Fehlschlägen eine bessere
Lösung zu entwickeln.

Quelle: Briteno 2.0 • Gnome • Volksübersicht v1.1 · Abschnitt 17, Seite 7""",
"Hadozee" to """Briteno 2.0 verwendet keine Attributsboni durch Völker. Die folgenden Eigenschaften bilden Kletteranatomie,
Körperkontrolle und die überraschende Robustheit der Hadozee ab.
Biologische Grundmerkmale
Greifhände und Greiffüße. Hadozee können Hände und Füße gleichermaßen zum Festhalten und Klettern
einsetzen. Dies erzeugt keine zusätzlichen Aktionen oder Angriffe.
Robuster Fall. Durch flexible Gelenke und dichte Knochen können Hadozee Stürze ungewöhnlich gut
abfangen. Sie besitzen keine Gleitmembranen.
Verborgene Reißzähne. Hadozee besitzen große Reißzähne. Sie sind bei geschlossenem Mund meist wenig
auffällig und werden beim Lachen, Drohen oder Zubeißen deutlich sichtbar. Sie verleihen ohne Fähigkeit oder
Technik keinen kostenlosen Zusatzangriff.
Stufe
Merkmal
Regel
Level 1
Geborener Kletterer
Vorteil auf Athletics-Proben, die ausdrücklich dem Klettern, Festhalten oder Überwinden
vertikaler Hindernisse dienen.
Level 6
Körper wie eine Feder
Fallschaden gegen dich wird halbiert. Nach einem kontrollierbaren Sturz kannst du normal
auf den Füßen landen, sofern du handlungsfähig bist.
Level 12
Unberechenbare Bewegung
Einmal pro Long Rest darfst du einen gegen dich erfolgreichen körperlichen Angriff zu einem
neuen Angriffswurf zwingen. Das zweite Ergebnis zählt.

Quelle: Briteno 2.0 • Hadozee • Volksübersicht v2.1 · Abschnitt 17, Seite 7/8""",
"Harengon" to """Briteno 2.0 verwendet keine Attributsboni durch Völker. Die folgenden Eigenschaften bilden Biologie und
kulturelle Prägung der Harengon ab, ohne eine zweite Klassenprogression zu schaffen.
Biologische Grundmerkmale
Lange Löffel. Du erhältst Vorteil auf Insight-Proben, wenn du hören kannst, was dein Gegenüber sagt.
Harengon erkennen feinste Veränderungen in Stimme, Atmung und Tonlage.
Kräftige Hinterläufe. Deine Sprungdistanz und Sprunghöhe werden verdoppelt. Du benötigst für Sprünge
keinen Anlauf.
Kurzer Schlaf. Körperlich reichen einem Harengon häufig etwa vier Stunden Schlaf. Short Rest und Long Rest
sowie die Regeneration von Zauber-, Technik- und anderen Ressourcen funktionieren regeltechnisch
unverändert.
Stufe
Merkmal
Regel
Level 1
Hoppelschritt
Einmal pro Runde darfst du nach einer eigenen Bewegung von mindestens 10 ft weitere
5 ft Bewegung erhalten. Diese Zusatzbewegung löst keine zusätzliche Aktion aus.
Level 6
Kind des Augenblicks
Einmal pro Long Rest darfst du einen misslungenen Geschicklichkeits-Rettungswurf oder
eine misslungene Geschicklichkeitsprobe wiederholen. Das zweite Ergebnis gilt.
Level 12
Wunder des Gewebes
Einmal pro Long Rest darfst du nach einem eigenen W20-Wurf, aber bevor das Ergebnis
endgültig abgehandelt wurde, erneut würfeln. Du entscheidest anschließend, welches
Ergebnis gilt.
Sprachen
Spontan manifestierte Harengon können unmittelbar nach ihrer Entstehung Common und Sylvan verstehen
und sprechen. Geborene Harengon müssen Sprachen dagegen normal lernen. Welche weiteren Sprachen ein
Harengon beherrscht, hängt von Familie, Heimat und Lebensweg ab.
Designhinweis: Niedlichkeit ist keine Schwäche
Harengon sind klein, aber nicht als reine Comic- oder Haustierfiguren gedacht. Sprungkraft, Aufmerksamkeit,
magische Nähe und persönliche Entschlossenheit geben ihnen eine klare eigene Identität. Wer sie nur wegen
ihrer Größe unterschätzt, kann sehr schnell feststellen, dass das kleine Plüschtier gerade einen Zauber
vorbereitet.

Quelle: Briteno 2.0 • Harengon • Volksübersicht v2.0 · Abschnitt 17, Seite 7""",
"Hochelfen" to """Briteno 2.0 verwendet keine Attributsboni durch Völker. Die folgenden Eigenschaften bilden gemeinsame
elfische Biologie und die hochelfische Prägung durch Wissen, Magie und jahrhundertelange geistige
Disziplin ab.
Biologische Grundmerkmale
Elfische Dunkelsicht. Du kannst auch bei schwachem Licht und in natürlicher Dunkelheit zuverlässig
sehen. Dieses Merkmal besitzen alle drei elfischen Völker.
Stufe
Merkmal
Regel
Level 1
Gelehrtes Gedächtnis
Vorteil auf History-Proben.
Level 6
Arkane Bildung
Expertise auf Arcana. Besteht dort bereits Expertise, wähle History oder
Investigation.
Level 12
Jahrhunderte der Erkenntnis
Einmal pro Long Rest kannst du bei Arcana, History oder Investigation
einen Würfelwurf unter 10 als 10 behandeln; Boni werden danach
normal addiert.
Diese Merkmale beschreiben typische Bildungsprägung. Sie bedeuten weder, dass jeder Hochelf Magier sein muss, noch
dass Wissen moralische Überlegenheit verleiht.

Quelle: Briteno 2.0 • Hochelfen • Volksübersicht v1.1 · Abschnitt 17, Seite 7""",
"Leonin" to """Briteno 2.0 verwendet keine Attributsboni durch Völker. Die folgenden Eigenschaften bilden leonische Biologie und
ihre Kultur der Standfestigkeit ab, ohne eine zweite Klassenprogression zu schaffen.
Biologische Grundmerkmale
Krallen und Fangzähne. Leonin besitzen natürliche Waffen. Bei unbewaffneten Angriffen können Krallen oder Biss
erzählerisch und regeltechnisch Teil des Angriffs sein; zusätzliche Angriffe entstehen dadurch nicht.
Raubtiersinne. Leonin hören und riechen deutlich besser als Menschen. Dies verleiht keine allgemeine Nachtsicht.
Stufe
Merkmal
Regel
Level 1
Stolz des Kriegers
Vorteil auf Athletics-Proben. Die natürliche Kraft und frühe körperliche Prägung eines Leonin
sind sofort spürbar.
Level 6
Kind der Jagd
Du erhältst Expertise auf Athletics. Besitzt du bereits Expertise auf Athletics, erhältst du
stattdessen Expertise auf Survival.
Level 12
Ungebrochener Wille
Einmal pro Long Rest darfst du einen misslungenen Saving Throw wiederholen. Der neue Wurf
zählt.
Designhinweis: Stärke ist Kultur, kein Attribut
Leonin erhalten keinen pauschalen Stärke-Bonus. Ein kleinerer, alter, verletzter oder bewusst unathletischer Leonin
bleibt vollständig spielbar. Die Volksmerkmale bilden typische körperliche und kulturelle Prägung ab, ohne einen
Charakter auf eine Klasse festzulegen.

Quelle: Briteno 2.0 • Leonin • Volksübersicht v2.1 · Abschnitt 17, Seite 7/8""",
"Menschen" to """Briteno 2.0 verwendet keine Attributsboni durch Völker. Bei Menschen bildet die Mechanik bewusst keine
feste körperliche oder kulturelle Begabung ab. Ihre Volksmerkmale geben dem Spieler stattdessen Freiheit,
die individuellen Erfahrungen dieses Menschen selbst zu definieren.
Die Progression ist bewusst so aufgebaut, dass der Mensch zunächst Breite entwickelt und später zwei selbst
gewählte Gebiete zur Expertise ausbaut.
Stufe
Merkmal
Regel
Grundmerkmal
Menschliche Vielseitigkeit
Wähle eine Fertigkeit aus dem für die Charaktererstellung vorgesehenen Fertigkeitspool.
Du erhältst darin Proficiency.
Level 1
Eigener Weg
Wähle eine weitere Fertigkeit. Du erhältst darin Proficiency.
Level 6
Erste Spezialisierung
Wähle eine Fertigkeit, in der du bereits Proficiency besitzt. Du erhältst darin Expertise.
Level 12
Geprägtes Vermächtnis
Wähle eine weitere Fertigkeit, in der du bereits Proficiency besitzt. Du erhältst darin
Expertise.
Die freien Wahlen sollen ausdrücklich die Lebensgeschichte des Charakters abbilden. Ein Händler, Waldläufer,
Gelehrter und Betrüger können dieselbe menschliche Volksprogression besitzen und mechanisch trotzdem
vollkommen unterschiedlich enden.
Die zusätzlichen Proficiencies und Expertisen ersetzen keine Klasse. Sie zeigen lediglich, dass menschliche
Identität in Briteno stärker aus Erfahrung und Spezialisierung entsteht als aus einer gemeinsamen
biologischen Sonderfähigkeit.

Quelle: Briteno 2.0 • Menschen • Volksübersicht v2.1 · Abschnitt 17, Seite 7/8""",
"Tabaxi" to """Briteno 2.0 verwendet keine Attributsboni durch Völker. Die folgenden Eigenschaften bilden Nachtsicht,
geschärfte Sinne und natürliche Geschwindigkeit ab, ohne eine zweite Klassenprogression zu schaffen.
Biologische Grundmerkmale
Nachtsicht. Tabaxi können in natürlicher Dunkelheit deutlich besser sehen als Menschen.
Einziehbare Krallen. Die Krallen unterstützen Klettern und können bei unbewaffneten Angriffen erzählerisch
eingesetzt werden. Sie erzeugen keine zusätzlichen Angriffe.
Raubtiersinne. Bewegliche Ohren, Schnurrhaare und Geruchssinn unterstützen Orientierung und
Wahrnehmung. Mechanische Vorteile entstehen nur dort, wo ein Volksmerkmal sie ausdrücklich nennt.
Stufe
Merkmal
Regel
Level 1
Augen des Jägers
Vorteil auf Perception-Proben, die auf Sehen, Hören oder das Entdecken von Spuren gerichtet
sind.
Level 6
Instinkt des Pfades
Du erhältst Expertise auf Perception. Besitzt du bereits Expertise auf Perception, erhältst du
stattdessen Expertise auf Survival.
Level 12
Jenseits des Horizonts
Einmal pro Long Rest darfst du eine misslungene Perception-, Survival- oder
Investigation-Probe wiederholen. Der neue Wurf zählt.
Designhinweis: Unterarten
Hauskatzen-, Leopard-, Gepard-, Puma-, Löwen-, Tiger-, Schneeleopard- und Pantherlinien sind
Erscheinungsformen derselben spielbaren Spezies. Sie verändern Fell, Körperbau und erzählerische Herkunft,
erzeugen aber keine zusätzlichen Unterarten-Regelpakete.

Quelle: Briteno 2.0 • Tabaxi • Volksübersicht v2.1 · Abschnitt 17, Seite 7/8""",
"Thri-Kreen" to """Briteno 2.0 verwendet keine Attributsboni durch Völker. Die folgenden Eigenschaften bilden Biologie und
kulturelle Prägung der Thri-Kreen ab, ohne eine zweite Klassenprogression zu schaffen.
Biologische Grundmerkmale
Vier Arme. Ein Thri-Kreen besitzt vier vollwertige Arme und kann entsprechend Gegenstände, Werkzeuge und
Waffen halten oder bedienen. Die zusätzlichen Arme erzeugen niemals zusätzliche Aktionen oder Angriffe; es
gelten weiterhin die normalen Aktions- und Waffenregeln.
Telepathische Kommunikation. Der Thri-Kreen kann mit Wesen telepathisch kommunizieren, sofern er eine
gemeinsame Sprache beherrscht und keine starke physische Abschirmung die Verbindung verhindert.
Kein Schlaf. Der Thri-Kreen schläft nicht. Short Rest und Long Rest funktionieren regeltechnisch normal;
währenddessen verfolgt er lediglich keine anstrengende oder konzentrierte Tätigkeit.
Vibrationssensibilität. Thri-Kreen nehmen Schwingungen, Schallwellen und Bodenvibrationen besonders fein
wahr. Dies ist keine allgemeine Blindsicht.
Stufe
Merkmal
Regel
Level 1
Stimme des Schwarms
Vorteil auf Insight-Proben. Das Aufwachsen in einer radikal sozialen
Gemeinschaft schult das Lesen von Stimmungen, Absichten und
Unsicherheit.
Level 6
Schwingungen der Tiefe
Vorteil auf Perception-Proben, wenn das Wahrzunehmende durch
Geräusche, Bodenschwingungen oder physische Vibrationen erkannt
werden kann.
Level 12
Der Schwarm hört mit
Einmal pro Long Rest darfst du einen misslungenen Saving Throw
eines Verbündeten in sinnvoller Reichweite wiederholen lassen. Der
neue Wurf zählt.
Sprachen
Ein moderner Thri-Kreen wächst mit vier Kommunikationssystemen auf: der eigenen Thri-Kreen-Sprache aus
Klacken, Mandibellauten und Körpersprache sowie Gemeinsprache, Sylvan und Leonin. Diese Auswahl geht auf
Sa'Keshs Leben, seine Beziehungen und die Sprachen zurück, die für ihn in Ashara, Zahn'Thul und an elfisch
geprägten Höfen besonders wichtig waren.
Designhinweis: vier Arme
Vier Arme sind eine starke biologische Identität, aber keine versteckte Extra-Aktion. Ein Thri-Kreen kann
mehrere Gegenstände oder Waffen gleichzeitig bereithalten; wie viele davon er in einer Runde tatsächlich
offensiv oder defensiv einsetzen kann, bestimmen ausschließlich die allgemeinen Kampf-, Waffen-, Schild- und
Aktionsregeln.

Quelle: Briteno 2.0 • Thri-Kreen • Volksübersicht v1.0 · Abschnitt 17, Seite 7""",
"Waldelfen" to """Briteno 2.0 verwendet keine Attributsboni durch Völker. Die folgenden Eigenschaften verbinden
gemeinsame elfische Biologie mit der außergewöhnlichen Wildniserfahrung und Wahrnehmung der
Waldelfen.
Biologische Grundmerkmale
Elfische Dunkelsicht. Du kannst auch bei schwachem Licht und in natürlicher Dunkelheit zuverlässig
sehen. Dieses Merkmal besitzen alle drei elfischen Völker.
Robuste elfische Linie. Der kräftigere Knochenbau, die Reißzähne und die wilde Erscheinung sind
biologische Identität, erzeugen aber ohne ausdrückliche Fähigkeit keine zusätzlichen Angriffe oder
versteckten Kampfboni.
Stufe
Merkmal
Regel
Level 1
Sinne des Waldes
Vorteil auf Survival- und Animal-Handling-Proben.
Level 6
Geborener Fährtenleser
Expertise auf Survival. Besteht dort bereits Expertise, wähle Perception
oder Animal Handling.
Level 12
Wachsamkeit der Ersten
Expertise auf Perception. Besteht dort bereits Expertise, wähle Insight
oder Animal Handling.
Die Merkmale beschreiben typische Prägung durch jahrzehntelanges Leben in der Wildnis. Herkunft ist keine
vorgeschriebene Persönlichkeit.

Quelle: Briteno 2.0 • Waldelfen • Volksübersicht v1.1 · Abschnitt 17, Seite 7""",
"Yuan-Ti" to """Briteno 2.0 verwendet keine Attributsboni durch Völker. Die folgenden Eigenschaften bilden Biologie und
kulturelle Prägung der Yuan-Ti ab, ohne eine zweite Klassenprogression zu schaffen.
Biologische Grundmerkmale
Giftanpassung. Ein teilverwandelter Yuan-Ti besitzt Resistenz gegen Giftschaden. Ein vollentwickelter
Yuan-Ti besitzt Immunität gegen Giftschaden und gewöhnliche Vergiftung.
Reptilienkörper. Vollentwickelte Yuan-Ti besitzen Schuppen, Krallen, Schlangenkopf, Schlangenaugen
und eine gespaltene Zunge. Diese Merkmale erzeugen ohne ausdrückliche Regel keine zusätzlichen
Angriffe oder Aktionen.
Transformationsphase. Die sichtbare und biologische Phase ist Teil des Charakterkonzepts. Mischlinge
oder abgebrochen transformierte Charaktere müssen nicht dieselbe körperliche Vollendung besitzen wie
geborene vollentwickelte Yuan-Ti.
Stufe
Merkmal
Regel
Level 1
Kalter Verstand
Vorteil auf Insight-Proben, wenn du Absichten, Täuschungen oder
emotionale Reaktionen einer Kreatur einschätzt.
Level 6
Vollendete Anpassung
Du erhältst Expertise in Insight, sofern du darin geübt bist;
andernfalls erhältst du Übung. Die Giftimmunität gilt nur für
biologisch vollentwickelte Yuan-Ti; Teilverwandelte behalten
Giftresistenz.
Level 12
Unerschütterliche Häutung
Einmal pro Long Rest kannst du einen misslungenen CON- oder
WIS-Rettungswurf wiederholen. Das zweite Ergebnis gilt.
Designhinweis: Transformation
Die Entwicklungsphase ist keine moralische Wertung durch das Regelsystem. Sie beschreibt Biologie und
beeinflusst vor allem die Giftanpassung. Gesellschaftliche Vor- oder Nachteile entstehen aus der
jeweiligen Kultur und dem Rollenspiel, insbesondere in Sss'Kesh.

Quelle: Briteno 2.0 • Yuan-Ti • Volksübersicht v1.0 · Abschnitt 17, Seite 7""",
"Zwerge" to """Briteno 2.0 verwendet keine Attributsboni durch Völker. Die folgenden Eigenschaften bilden Biologie und
kulturelle Prägung der Zwerge ab, ohne eine zweite Klassenprogression zu schaffen.
Biologische Grundmerkmale
Zwergenmagen. Zwerge besitzen eine außergewöhnlich hohe natürliche Alkoholverträglichkeit. Gewöhnliche
Mengen Alkohol, die Menschen deutlich beeinträchtigen würden, wirken wesentlich schwächer. Extreme Mengen
und besondere Gifte bleiben situationsabhängig.
Stufe
Merkmal
Regel
Level 1
Aus Stein und Eisen
Vorteil auf Würfe, mit denen du körperlicher Erschöpfung,
gewaltsamem Umwerfen oder dem Verlust deiner Standfestigkeit
widerstehst.
Level 6
Meisterhand
Wähle ein Handwerk, in dem du geübt bist. Du erhältst darin
Expertise. Besitzt du bereits Expertise, wähle ein anderes Handwerk,
in dem du geübt bist.
Level 12
Zu stur zum Fallen
Einmal pro Long Rest kannst du, wenn ein Effekt dich auf 0 HP
reduzieren würde, stattdessen auf 1 HP verbleiben. Dies funktioniert
nicht gegen Effekte, die ausdrücklich sofort töten.
Designhinweis: Robustheit
Die zwergische Widerstandsfähigkeit soll spürbar sein, ohne Rüstung, Klasse oder Tank-Rolle zu ersetzen. Ihre
Volksmerkmale machen sie schwerer aus dem Tritt zu bringen und einmal pro Long Rest ausgesprochen schwer
endgültig niederzuschlagen.

Quelle: Briteno 2.0 • Zwerge • Volksübersicht v1.1 · Abschnitt 17, Seite 7""",
)

// Each "Level N" line starts a feature; its text runs until the next marker or the "Quelle:" line.
fun speciesFeatures(name: String): List<SpeciesFeature> {
    // An unknown species name gives no features rather than an error.
    val raw = speciesTraits[name] ?: return emptyList()
    // Only lines reading exactly "Level 1", "Level 6" or "Level 12" followed by a line break start
    // a feature. A "Level 3" line, or "Level 6" in the middle of a sentence, does not match, so
    // its text is appended to the preceding feature. For "Level 12\n", the regex first tries "1",
    // fails on the "2", and then matches "12".
    val markers = Regex("Level (1|6|12)\\n").findAll(raw).toList()
    // An empty marker list gives an empty result, for example for a text that lost its "Level"
    // lines. The group can only match 1, 6 or 12, so toInt cannot fail. The list is materialized
    // first, so each element can look ahead to its successor by index.
    return markers.mapIndexed { i, result ->
        val level = result.groupValues[1].toInt()
        // The range ends on the line break the regex consumed. For example, "Level 6\n" starting
        // at index 100 covers 100..107, so the feature body starts at 108.
        val start = result.range.last + 1
        // The next match starts at the "L" of "Level", so the current feature stops just before
        // the next marker's line.
        val next = markers.getOrNull(i + 1)
        // Only the last marker has no successor. Its text runs to the first "Quelle:" or, if there
        // is none, to the end. Any section after the last marker, such as a design note, the six
        // bloodlines table or a language paragraph, therefore appears inside the Level 12 feature.
        val end = next?.range?.first ?: run {
            // This uses the first "Quelle:", while the citation shown in the dialog uses the last
            // one. The two agree only while each text has exactly one.
            val quelle = raw.indexOf("Quelle:")
            // Example: a text with no "Quelle:" gives index -1, and the last feature then runs to
            // raw.length. Otherwise it stops at the label's "Q", and trim removes the blank line
            // before it.
            if (quelle < 0) raw.length else quelle
        }
        // trim drops the line breaks around the body. The line breaks inside it stay exactly as in
        // the source text.
        val text = raw.substring(start, end).trim()
        // Features keep source order (1, 6, 12), because findAll returns matches in text order.
        SpeciesFeature(level, text)
    }
}

/**
 * Returns everything before the first feature, with the table header removed, for display above
 * the feature lists.
 */
fun speciesIntroduction(name: String): String {
    // An unknown species name gives an empty intro.
    val raw = speciesTraits[name] ?: return ""
    // The cut happens at the first "Level 1", so intro prose must never contain that phrase. If it
    // is absent, substringBefore returns the whole text. Removing the "Stufe/Merkmal/Regel" header
    // leaves rows before "Level 1" in the intro, such as the human "Grundmerkmal" row.
    return raw.substringBefore("Level 1").replace("Stufe\nMerkmal\nRegel", "").trim()
}

/**
 * level only affects the title and the split between the two feature sections, and no range is
 * enforced. SpeciesTraining passes its current species and level here, so a blank or unlisted
 * species shows nothing at all.
 */
@Composable
fun SpeciesTraits(name: String, level: Int = 1) {
    // For an unknown name nothing is emitted, not even the button.
    val source = speciesTraits[name] ?: return
    // Keyed on name, so switching species resets the dialog to closed. A change of level alone
    // keeps it open and recomposes the lists.
    var open by remember(name) { mutableStateOf(false) }
    // The button is shown for every known species, whatever the level.
    TextButton(onClick = { open = true }, content = { Text("Volksmerkmale") })
    // The dialog exists only while open is true. Both dismissing and the close button set it back
    // to false. The content is capped at 520 dp and scrolls, so long texts such as Dragonkind
    // scroll inside the dialog rather than growing it.
    if (open) AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton(onClick = { open = false }, content = { Text("Schließen") }) },
        title = { Text("$name · Volksmerkmale · Level $level") },
        text = {
            Column(
                Modifier
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                Arrangement.Top,
                Alignment.Start,
            ) {
                // This notice and the "Voraussetzungen" section below are fixed text and are the
                // same for every species and level.
                Text("Freigeschaltete Merkmale gelten nur bei erfüllten Voraussetzungen. Situative Vorteile werden nicht automatisch ausgeführt. Individuelle Wahlen findest du unter Eigenheiten & Ausbildung.")
                // Intro text is repeated for every level, because only the features are filtered.
                Text(speciesIntroduction(name))
                // The heading is always shown, even when the filter below leaves it empty. That
                // happens at level 0 or below.
                Text("Bereits nach Level verfügbar", style = MaterialTheme.typography.titleMedium)
                // The filters here and below use <= and >, so every feature appears in exactly one
                // of the two sections. For example, level 6 unlocks Level 1 and 6 and leaves Level
                // 12 for later. A level of 0 or below puts all features under "later", and any
                // level of 12 or above unlocks all of them.
                speciesFeatures(name).filter { it.level <= level }.forEach { feature -> Text("Level ${feature.level} · ${feature.text}") }
                // The heading is always shown, and at level 12 or higher it has no entries.
                Text("Später verfügbar", style = MaterialTheme.typography.titleMedium)
                // The list is parsed again from the same text, so it matches the one above.
                speciesFeatures(name).filter { it.level > level }.forEach { feature -> Text("Ab Level ${feature.level} · ${feature.text}") }
                // This section is fixed text. Nothing here checks the character's choices,
                // proficiencies or situational conditions.
                Text("Voraussetzungen noch nicht erfüllt", style = MaterialTheme.typography.titleMedium)
                // Fixed wording, shown for every species, including those whose rules mention no
                // craft.
                Text("Offene Wahlen müssen ausdrücklich getroffen werden. Handwerksexpertise setzt einen belegten Übungsnachweis voraus; ein Beruf allein genügt nicht. Die jeweiligen situativen Bedingungen stehen beim Merkmal.")
                // Keeps only what follows the last "Quelle:", including its leading space. If the
                // label were missing, substringAfterLast would return the whole species text.
                Text(source.substringAfterLast("Quelle:"), style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}
