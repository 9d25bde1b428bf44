package app.solrelio.data

/** A playlist, album or song link, or a bare YouTube playlist id. */
data class ImportPlaylistBody(val url: String)
