/*
 * Separates liked songs, downloads and playlists among library items.
 */
package app.solrelio.ui.screens

internal enum class LibraryItemType { LIKED, DOWNLOADS, PLAYLIST }
