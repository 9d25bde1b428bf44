/*
 * Holds two fixed TextButton label lambdas, both SemiBold text in the muted color, created once
 * with the object and reused on every read.
 */
package app.solrelio.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import app.solrelio.ui.theme.muted

// Gemeinsam genutzte TextButton-Labels des Update-Dialogs.
object ComposableSingletonsUpdateDialogHost {
    @JvmField
    val laterButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Später", color = muted, fontWeight = FontWeight.SemiBold)
    }

    @JvmField
    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Abbrechen", color = muted, fontWeight = FontWeight.SemiBold)
    }
}
