/*
 * Describes one library row, which may have no cover and is unpinned by default.
 */
package app.solrelio.ui.screens

internal data class LibraryItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val coverUrl: String?,
    val type: LibraryItemType,
    val isPinned: Boolean = false
)
