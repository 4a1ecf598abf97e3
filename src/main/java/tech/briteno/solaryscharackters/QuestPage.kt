/*
 * Names the quest screens: list, detail, form and release.
 */
package tech.briteno.solaryscharackters

enum class QuestPage { LIST, DETAIL, FORM, RELEASE }
