package app.solrelio.player

import kotlinx.coroutines.delay

// Publishes the player's position and duration every 500 ms.
internal suspend fun PlayerManager.startTicker() {
    // Runs until the calling coroutine is cancelled; delay is where cancellation lands.
    while (true) {
        _position.value = PlayerPosition(
            positionMs = player?.currentPosition ?: 0,
            durationMs = player?.duration ?: 0
        )
        delay(500)
    }
}
