/*
 * Fixed set of five page values that campaign navigation chooses between.
 */
package tech.briteno.solaryscharackters

enum class CampaignPage { LIST, DETAIL, FORM, JOIN, MEMBERS }
