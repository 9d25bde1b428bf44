package app.solrelio.data.local

import app.solrelio.data.Song

/**
 * Holds a search result together with its isSong flag.
 */
private data class Hit(val song: Song, val isSong: Boolean)
