/*
 * Response flags ok and liked, both nullable so either can be null.
 */
package app.solrelio.data

data class OkResponse(
    val ok: Boolean? = null,
    val liked: Boolean? = null
)
