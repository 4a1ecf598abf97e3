/*
 * Maps English item names to German display labels, covering weapons, armor, adventuring gear,
 * tools, ammunition, games and instruments. profileLabel looks a name up in this map and falls
 * back to the input. The String extension forwards to it, so both call forms give the same result.
 * The map is built once, when the file-level property is first initialised. Lookups are plain hash
 * lookups, with no trimming or fuzzy matching.
 */
package tech.briteno.solaryscharackters

/**
 * Keys must match the English name exactly, case included. Several keys use the typographic
 * apostrophe ’ rather than ', so "Thieves' Tools" typed with a plain apostrophe finds no entry.
 * Comma-inverted keys such as "Bottle, Glass" match only in that written order. Entries whose
 * German equals the English, like "Pike" or "Horn", give the same result as having no entry. If a
 * key were repeated, mapOf would keep the later value.
 */
val profileLabels = mapOf(
    "Club" to "Keule", "Dagger" to "Dolch", "Greatclub" to "Großkeule",
    "Handaxe" to "Handaxt", "Javelin" to "Wurfspeer",
    "Light Hammer" to "Leichter Hammer", "Mace" to "Streitkolben",
    "Quarterstaff" to "Kampfstab", "Sickle" to "Sichel", "Spear" to "Speer",
    "Dart" to "Wurfpfeil", "Light Crossbow" to "Leichte Armbrust", "Shortbow" to "Kurzbogen", "Sling" to "Schleuder",
    "Battleaxe" to "Streitaxt", "Flail" to "Flegel", "Glaive" to "Gleve",
    "Greataxe" to "Zweihandaxt", "Greatsword" to "Zweihandschwert", "Halberd" to "Hellebarde",
    "Lance" to "Lanze", "Longsword" to "Langschwert", "Maul" to "Zweihandhammer",
    "Morningstar" to "Morgenstern", "Pike" to "Pike", "Rapier" to "Rapier",
    "Scimitar" to "Krummsäbel", "Shortsword" to "Kurzschwert", "Trident" to "Dreizack",
    "Warhammer" to "Kriegshammer", "War Pick" to "Kriegspicke", "Whip" to "Peitsche",
    "Blowgun" to "Blasrohr", "Hand Crossbow" to "Handarmbrust", "Heavy Crossbow" to "Schwere Armbrust",
    "Longbow" to "Langbogen", "Musket" to "Muskete", "Pistol" to "Pistole",
    "Padded Armor" to "Gepolsterte Rüstung", "Leather Armor" to "Lederrüstung",
    "Studded Leather Armor" to "Beschlagene Lederrüstung", "Hide Armor" to "Fellrüstung",
    "Chain Shirt" to "Kettenhemd (kurz)", "Scale Mail" to "Schuppenpanzer", "Breastplate" to "Brustpanzer",
    "Half Plate Armor" to "Halbplattenrüstung", "Ring Mail" to "Ringpanzer",
    "Chain Mail" to "Kettenpanzer", "Splint Armor" to "Schienenpanzer",
    "Plate Armor" to "Plattenrüstung", "Shield" to "Schild",
    "Acid" to "Säure", "Alchemist’s Fire" to "Alchemistenfeuer", "Antitoxin" to "Gegengift",
    "Backpack" to "Rucksack", "Ball Bearings" to "Metallkugeln", "Barrel" to "Fass", "Basket" to "Korb",
    "Bedroll" to "Schlafsack", "Bell" to "Glocke", "Blanket" to "Decke", "Block and Tackle" to "Flaschenzug",
    "Book" to "Buch", "Bottle, Glass" to "Glasflasche", "Bucket" to "Eimer",
    "Burglar’s Pack" to "Einbrecherausrüstung", "Caltrops" to "Krähenfüße", "Candle" to "Kerze",
    "Case, Crossbow Bolt" to "Armbrustbolzenbehälter", "Case, Map or Scroll" to "Karten- oder Schriftrollenbehälter",
    "Chain" to "Kette", "Chest" to "Truhe", "Climber’s Kit" to "Kletterausrüstung",
    "Clothes, Fine" to "Feine Kleidung", "Clothes, Traveler’s" to "Reisekleidung",
    "Component Pouch" to "Komponentenbeutel", "Costume" to "Kostüm", "Crowbar" to "Brecheisen",
    "Diplomat’s Pack" to "Diplomatenausrüstung", "Dungeoneer’s Pack" to "Gewölbeforscherausrüstung",
    "Entertainer’s Pack" to "Unterhalterausrüstung", "Explorer’s Pack" to "Entdeckerausrüstung",
    "Flask" to "Flachmann", "Grappling Hook" to "Wurfhaken", "Healer’s Kit" to "Heilerausrüstung",
    "Holy Water" to "Weihwasser", "Hunting Trap" to "Jagdfalle", "Ink" to "Tinte",
    "Ink Pen" to "Schreibfeder", "Jug" to "Krug", "Ladder" to "Leiter", "Lamp" to "Lampe",
    "Lantern, Bullseye" to "Blendlaterne", "Lantern, Hooded" to "Abdeckbare Laterne",
    "Lock" to "Schloss", "Magnifying Glass" to "Vergrößerungsglas", "Manacles" to "Handschellen",
    "Map" to "Karte", "Mirror" to "Spiegel", "Net" to "Netz", "Oil" to "Öl", "Paper" to "Papier",
    "Parchment" to "Pergament", "Perfume" to "Parfüm", "Poison, Basic" to "Einfaches Gift",
    "Pole" to "Stange", "Pot, Iron" to "Eisentopf", "Potion of Healing" to "Heiltrank",
    "Pouch" to "Beutel", "Priest’s Pack" to "Priesterausrüstung", "Quiver" to "Köcher",
    "Ram, Portable" to "Tragbarer Rammbock", "Rations" to "Rationen", "Robe" to "Robe",
    "Rope" to "Seil", "Sack" to "Sack", "Scholar’s Pack" to "Gelehrtenausrüstung",
    "Shovel" to "Schaufel", "Signal Whistle" to "Signalpfeife",
    "Spell Scroll (Cantrip)" to "Zauberschriftrolle (Zaubertrick)",
    "Spell Scroll (Level 1)" to "Zauberschriftrolle (Grad 1)", "Spikes, Iron" to "Eisenspitzen",
    "Spyglass" to "Fernrohr", "String" to "Schnur", "Tent" to "Zelt", "Tinderbox" to "Zunderkästchen",
    "Torch" to "Fackel", "Vial" to "Phiole", "Waterskin" to "Wasserschlauch",
    "Alchemist’s Supplies" to "Alchemistenausrüstung", "Brewer’s Supplies" to "Brauerbedarf",
    "Calligrapher’s Supplies" to "Kalligrafenbedarf", "Carpenter’s Tools" to "Zimmermannswerkzeug",
    "Cartographer’s Tools" to "Kartografenwerkzeug", "Cobbler’s Tools" to "Schusterwerkzeug",
    "Cook’s Utensils" to "Kochutensilien", "Glassblower’s Tools" to "Glasbläserwerkzeug",
    "Jeweler’s Tools" to "Juwelierwerkzeug", "Leatherworker’s Tools" to "Ledererwerkzeug",
    "Mason’s Tools" to "Maurerwerkzeug", "Painter’s Supplies" to "Malerbedarf",
    "Potter’s Tools" to "Töpferwerkzeug", "Smith’s Tools" to "Schmiedewerkzeug",
    "Tinker’s Tools" to "Tüftlerwerkzeug", "Weaver’s Tools" to "Weberwerkzeug",
    "Woodcarver’s Tools" to "Holzschnitzerwerkzeug", "Disguise Kit" to "Verkleidungsausrüstung",
    "Forgery Kit" to "Fälscherausrüstung", "Herbalism Kit" to "Kräuterkundeausrüstung",
    "Navigator’s Tools" to "Navigationswerkzeug", "Poisoner’s Kit" to "Giftmischerausrüstung",
    "Thieves’ Tools" to "Diebeswerkzeug", "Arrows" to "Pfeile", "Bolts" to "Bolzen",
    "Bullets, Firearm" to "Feuerwaffenkugeln", "Bullets, Sling" to "Schleuderkugeln",
    "Needles" to "Blasrohrnadeln", "Dice" to "Spielwürfel", "Dragonchess" to "Drachenschach",
    "Playing Cards" to "Spielkarten", "Three-Dragon Ante" to "Drei-Drachen-Ante",
    "Bagpipes" to "Dudelsack", "Drum" to "Trommel", "Dulcimer" to "Hackbrett", "Flute" to "Flöte",
    "Horn" to "Horn", "Lute" to "Laute", "Lyre" to "Leier", "Pan Flute" to "Panflöte",
    "Shawm" to "Schalmei", "Viol" to "Gambe"
)

/**
 * Any name without an entry, including a differently cased one or an empty string, is returned
 * unchanged, so a lookup never fails and unlisted names show their input text. Example: "Dagger"
 * gives "Dolch", but "dagger" gives "dagger".
 */
fun profileLabel(name: String): String = profileLabels[name] ?: name
/**
 * Both top-level functions take one String on the JVM and would compile to the same signature in
 * one file class, so the extension gets its own JVM name. Example: "Longsword".profileLabel()
 * gives "Langschwert".
 */
@JvmName("profileLabelOf") fun String.profileLabel(): String = profileLabel(this)
