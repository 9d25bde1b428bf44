/*
 * Builds the heading shown at the top of a lazy grid: a bold 24 sp title, a 4 dp gap, then a muted
 * 14 sp description, with 8 dp of padding below the column.
 */
package app.solrelio.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solrelio.ui.theme.muted
import app.solrelio.ui.theme.textWhite

/**
 * The LazyGridItemScope argument is ignored, so this works as any grid item's content without
 * using item-scope modifiers.
 */
internal val discoverHeader: @Composable (LazyGridItemScope) -> Unit = { _ ->
    Column(modifier = Modifier.padding(bottom = 8.dp)) {
        Text("Entdecken", color = textWhite, fontWeight = FontWeight.Bold, fontSize = 24.sp)
        Spacer(Modifier.height(4.dp))
        Text("Stürz dich in eine Stimmung, ein Genre oder eine Ära — die Suche übernimmt den Rest.",
            color = muted, fontSize = 14.sp)
    }
}
