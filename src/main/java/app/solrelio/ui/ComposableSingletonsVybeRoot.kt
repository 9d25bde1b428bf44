package app.solrelio.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.solrelio.ui.theme.textWhite

/** "Weiter"-Icon (Skip Next), 24dp, in Textweiß. */
internal val skipNextIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.SkipNext,
        contentDescription = "Weiter",
        modifier = Modifier.size(24.dp),
        tint = textWhite
    )
}
