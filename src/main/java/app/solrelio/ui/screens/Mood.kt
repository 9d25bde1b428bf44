/*
 * Pairs a mood's display label with its vector icon.
 */
package app.solrelio.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Mood(val label: String, val icon: ImageVector)
