/*
 * Orders downloaded songs newest first by comparing addedAt with arguments swapped.
 */
package app.solrelio.data

class DescendingAddedAtComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) = compareValues((b as DownloadManager.DownloadedSong).addedAt, (a as DownloadManager.DownloadedSong).addedAt)
}
