/*
 * Suspending wrapper that delegates persisting offline playlists to DownloadManager.
 */
package app.solrelio.data

import android.content.Context

/** Speichert die Offline-Playlisten-Liste. */
internal suspend fun saveOfflinePlaylistBlock(ctx: Context) {
    DownloadManager.saveOfflinePlaylists(ctx)
}
