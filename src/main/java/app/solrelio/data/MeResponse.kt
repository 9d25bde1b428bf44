/*
 * Response body with one required ApiUser under the user key.
 */
package app.solrelio.data

data class MeResponse(
    val user: ApiUser
)
