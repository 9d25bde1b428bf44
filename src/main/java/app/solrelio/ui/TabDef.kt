package app.solrelio.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Tab-Definition für Bottom Nav. */
internal data class TabDef(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val iconSelected: ImageVector
)
