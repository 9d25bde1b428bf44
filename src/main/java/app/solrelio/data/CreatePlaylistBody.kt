package app.solrelio.data

/**
 * visibility and songs may be null; LocalService fills in "private" and an empty list.
 */
data class CreatePlaylistBody(
    val name: String,
    val visibility: String? = null,
    val songs: List<Song>? = null,
)
