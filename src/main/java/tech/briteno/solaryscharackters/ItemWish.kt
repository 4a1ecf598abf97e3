/*
 * Groups one wish's ids, author and reason with its WishLine entries.
 */
package tech.briteno.solaryscharackters

data class ItemWish(
    val id: String,
    val copyId: String,
    val authorId: String,
    val reason: String,
    val lines: List<WishLine>,
)
