package app.solrelio.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Grobe Fensterklasse anhand der aktuellen Bildschirmbreite aus der Konfiguration.
 */
@Composable
fun rememberWindowWidthClass(): WindowWidthClass {
    // Reading LocalConfiguration recomposes callers when the screen width changes, for example on
    // rotation.
    val config = LocalConfiguration.current
    return windowWidthClassFor(config.screenWidthDp.dp)
}

/**
 * Reine Berechnung der Fensterklasse: unter 600dp Compact, unter 840dp Medium,
 * sonst Expanded.
 */
fun windowWidthClassFor(width: Dp): WindowWidthClass = when {
    // Upper bounds are exclusive: exactly 600dp is Medium and exactly 840dp is Expanded.
    width < 600.dp -> WindowWidthClass.Compact
    width < 840.dp -> WindowWidthClass.Medium
    else           -> WindowWidthClass.Expanded
}

/**
 * Waehlt einen Wert abhaengig von [rememberWindowWidthClass]; ohne eigenen
 * Expanded-Wert gilt der Medium-Wert.
 */
@Composable
fun <T> adaptiveValue(compact: T, medium: T, expanded: T = medium): T =
    when (rememberWindowWidthClass()) {
        // Example: adaptiveValue(8, 16) returns 16 at 900dp, because expanded defaults to medium.
        WindowWidthClass.Compact  -> compact
        WindowWidthClass.Medium   -> medium
        WindowWidthClass.Expanded -> expanded
    }
