/*
 * Orders offline playlists newest first by comparing savedAt with arguments swapped.
 */
package app.solrelio.data

class DescendingSavedAtComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) = compareValues((b as DownloadManager.OfflinePlaylist).savedAt, (a as DownloadManager.OfflinePlaylist).savedAt)
}
