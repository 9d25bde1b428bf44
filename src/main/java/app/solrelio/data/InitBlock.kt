/*
 * Deletes leftover .tmp and .vyd files in the download directory; a null listing is skipped.
 */
package app.solrelio.data

import android.content.Context

internal suspend fun initBlock(context: Context) {
    // .tmp-/.vyd-Reste löschen
    DownloadManager.dir(context).listFiles()?.forEach {
        if (it.name.endsWith(".tmp") || it.name.endsWith(".vyd")) it.delete()
    }
}
