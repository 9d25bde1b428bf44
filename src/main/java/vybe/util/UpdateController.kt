/*
 * Shares app-update state through observable flows, with dismiss methods that reset them to null
 * and download actions supplied as callbacks assigned from outside.
 */
package vybe.util

import kotlinx.coroutines.flow.MutableStateFlow

object UpdateController {
    data class UpdateInfo(
        val version: String,
        val build: String,
        val apkUrl: String,
        val releaseNotes: String,
        val mandatory: Boolean
    )

    data class Progress(
        val percent: Int,
        val status: String,
        val cancelable: Boolean
    )

    val update = MutableStateFlow<UpdateInfo?>(null)

    val progress = MutableStateFlow<Progress?>(null)

    val error = MutableStateFlow<Pair<String, String>?>(null)

    /**
     * Both stay null until assigned, so callers must invoke them with a safe call.
     */
    var startDownload: ((UpdateInfo) -> Unit)? = null
    var cancelDownload: (() -> Unit)? = null

    fun dismissUpdate() { update.value = null }

    fun dismissError() { error.value = null }
}
