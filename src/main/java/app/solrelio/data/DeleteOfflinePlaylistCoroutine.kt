/*
 * Only saves the current offline playlists; it deletes nothing itself.
 */
package app.solrelio.data

import android.content.Context

suspend fun deleteOfflinePlaylistCoroutine(ctx: Context) { DownloadManager.saveOfflinePlaylists(ctx) }
