/*
 * Holds a playback position and duration in milliseconds, both defaulting to zero.
 */
package app.solrelio.player

data class PlayerPosition(val positionMs: Long = 0, val durationMs: Long = 0)
