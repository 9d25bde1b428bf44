/*
 * Sorts downloaded songs newest first by comparing b's addedAt before a's.
 */
package app.solrelio.data

class AddedAtDescendingComparator<T> : Comparator<T> { override fun compare(a: T, b: T) = compareValues((b as DownloadManager.DownloadedSong).addedAt, (a as DownloadManager.DownloadedSong).addedAt) }
