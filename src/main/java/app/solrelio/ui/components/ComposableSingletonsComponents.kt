package app.solrelio.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.solrelio.ui.theme.muted

/**
 * Kleines, abgeschwaechtes Skip-Next-Symbol (20dp) mit der Beschreibung "Als Nächstes".
 */
val alsNaechstesIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.SkipNext,
        contentDescription = "Als Nächstes",
        modifier = Modifier.size(20.dp),
        tint = muted.copy(alpha = 0.6f)
    )
}
