/*
 * Route strings for navigation. PLAYLIST is a pattern with an id path argument and a name query
 * argument, which playlist() fills in.
 */
package app.solrelio.ui

import android.net.Uri

/** Nav-Routen als String-Konstanten. */
internal object Routes {
    const val HOME = "home"
    const val SEARCH = "search"            // Suche
    const val LIBRARY = "library"
    const val LIKED = "liked"
    const val DOWNLOADS = "downloads"
    const val IMPORT = "import"
    const val PLAYLIST = "playlist/{id}?name={name}"

    /**
     * Only the name is encoded, so "Rock & Roll" becomes "Rock%20%26%20Roll"; the id is inserted
     * unchanged.
     */
    fun playlist(id: String, name: String): String =
        "playlist/$id?name=${Uri.encode(name)}"
}
