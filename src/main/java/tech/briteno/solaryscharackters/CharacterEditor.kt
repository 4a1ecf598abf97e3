/*
 * Holds fixed tables for the character editor: its form fields, the choices of class and
 * specialization, and the equipment slot labels.
 */
package tech.briteno.solaryscharackters

/**
 * Each key matches a key CharacterParser reads: the first seven are the text keys it gathers into
 * the editor map, training is the object it keeps as JSON text, and the last six are its ability
 * keys. Entries give either no numbers or one or two after the label, as EditorField defines them.
 */
val editorFields = listOf(
    EditorField("morality", "Gesinnung / Moral", 100),
    EditorField("biography", "Kurzbiografie", 5_000),
    EditorField("strengths_weaknesses", "Stärken & Schwächen", 5_000),
    EditorField("emotional_triggers", "Emotionale Trigger", 5_000),
    EditorField("story_hooks", "Story-Hooks", 5_000),
    EditorField("origin_region", "Herkunftsregion", 150),
    EditorField("progression_mode", "Fortschrittsmodell", 20),
    EditorField("training", "Eigenheiten & Ausbildung", 10_000),
    EditorField("name", "Name"),
    EditorField("species", "Spezies"),
    EditorField("origin", "Herkunft", 150),
    EditorField("profession", "Beruf (einmalig als Auszubildender)", 40),
    EditorField("role", "Rolle"),
    EditorField("notes", "Notizen", 5_000),
    EditorField("class_name", "Klasse"),
    EditorField("specialization", "Spezialisierung"),
    EditorField("level", "Level", 12, 1),
    EditorField("hp_current", "Aktuelle HP", Int.MAX_VALUE, 0),
    EditorField("hp_max", "Maximale HP", Int.MAX_VALUE, 1),
    EditorField("xp_current", "XP", Int.MAX_VALUE, 0),
    EditorField("strength", "Stärke", Int.MAX_VALUE, 8),
    EditorField("dexterity", "Geschicklichkeit", Int.MAX_VALUE, 8),
    EditorField("constitution", "Konstitution", Int.MAX_VALUE, 8),
    EditorField("intelligence", "Intelligenz", Int.MAX_VALUE, 8),
    EditorField("wisdom", "Weisheit", Int.MAX_VALUE, 8),
    EditorField("charisma", "Charisma", Int.MAX_VALUE, 8),
)

/**
 * linkedMapOf keeps insertion order, so classes come out in the order written here, and each class
 * lists exactly three specializations.
 */
val editorClasses = linkedMapOf(
    "Druide" to listOf("Animalist", "Hüter des Hains", "Sternenleser"),
    "Hexenmeister" to listOf("Beschwörer", "Infernalist", "Teufelsklinge"),
    "Krieger" to listOf("Faustkämpfer", "Hüter", "Waffenmeister"),
    "Magier" to listOf("Arkanist", "Blutmagier", "Nekromant"),
    "Priester" to listOf("Justiziar", "Lichtpriester", "Schattenpriester"),
    "Schamane" to listOf("Ahnenrufer", "Elementarbändiger", "Quelle des Lebens"),
    "Waldläufer" to listOf("Beastmaster", "Dieb", "Scharfschütze"),
)

val equipmentSlotLabels = listOf(
    "Helm", "Rüstung", "Handschuhe", "Schuhe", "Ring 1", "Ring 2", "Schmuck 1",
    "Halskette", "Waffenhand", "Zweite Hand", "Köcher-/Munitionsslot"
)
