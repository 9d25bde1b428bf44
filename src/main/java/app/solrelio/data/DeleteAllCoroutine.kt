/*
 * Wipes all downloads: it clears the queue, audio files, offline playlists and their file, then
 * empties in-memory statuses and songs, and saves the index.
 */
package app.solrelio.data

import android.content.Context
import kotlinx.coroutines.flow.update

/**
 * Only files ending in a dot plus one of AUDIO_EXTS are removed; a null listing skips this step,
 * and a failed playlist-file delete is ignored.
 */
suspend fun deleteAllCoroutine(ctx: Context) { DownloadManager.queue.clear(); DownloadManager.dir(ctx).listFiles()?.forEach { if (DownloadManager.AUDIO_EXTS.any { ext -> it.name.endsWith(".$ext") }) it.delete() }; DownloadManager.offlinePlaylists.clear(); try { DownloadManager.offlinePlaylistsFile(ctx).delete() } catch (e: Throwable) {}
        // The index is saved after the state update, so it stores the emptied lists.
        DownloadManager._state.update { it.copy(statuses = emptyMap(), songs = emptyList()) }; DownloadManager.saveIndex(ctx) }
