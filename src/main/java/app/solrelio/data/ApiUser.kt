package app.solrelio.data

/** The signed-in user of a [MeResponse]. */
data class ApiUser(val id: String, val name: String? = null)
