/*
 * Immutable snapshot of queue, current song, playback flags, position, volume, error and
 * shuffle/repeat settings; defaults mean an empty queue, index -1, nothing current.
 */
package app.solrelio.player

import app.solrelio.data.Song
import app.solrelio.ui.theme.REPEAT_MODE_ALL

data class PlayerUiState(
    val queue: List<Song> = emptyList(),
    val currentIndex: Int = -1,
    val current: Song? = null,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val volume: Float = 1f,
    val error: String? = null,
    val shuffleEnabled: Boolean = false,
    val repeatMode: Int = REPEAT_MODE_ALL
)
