/*
 * Holds reusable composable icon lambdas for a full-screen player. Each val is a no-argument
 * @Composable lambda that draws one Material icon with a fixed size, tint and German content
 * description. Because the lambdas live in an object and are exposed as @JvmField, each one is
 * created once and every caller shares the same instance across recompositions. Tints come from
 * the theme's textWhite and muted colors, so the larger white controls stand out against the
 * smaller muted ones.
 */
package app.solrelio.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.solrelio.ui.theme.muted
import app.solrelio.ui.theme.textWhite

/**
 * Icon lambdas shared by FullPlayerScreen.
 */
object ComposableSingletonsFullPlayerScreen {
  /**
   * Draws the downward arrow rather than the Close cross, at 28dp in textWhite. chevronDownIcon
   * uses the same arrow and description, but at 24dp and muted.
   */
  @JvmField                                                                                                                val fullPlayerCloseIcon = @Composable {
    androidx.compose.material3.Icon(
      imageVector = Icons.Filled.KeyboardArrowDown,
      contentDescription = "Schließen",
      modifier = Modifier.size(28.dp),
      tint = textWhite,
    )
  }

  /**
   * Previous and next both use 40dp and textWhite, so the two skip buttons render as a matching
   * pair. Only the vector and the description differ between them.
   */
  @JvmField
  val skipPreviousIcon = @Composable {
    androidx.compose.material3.Icon(
                        imageVector = Icons.Filled.SkipPrevious,
                        contentDescription = "Zurück",
                        modifier = Modifier.size(40.dp),
                        tint = textWhite,
                    )
  }

  @JvmField
  val skipNextIcon = @Composable {
    androidx.compose.material3.Icon(
                        imageVector = Icons.Filled.SkipNext,
                        contentDescription = "Weiter",
                        modifier = Modifier.size(40.dp),
                        tint = textWhite,
                    )
  }

  @JvmField
  val chevronDownIcon = @Composable {
    Icon(
                                imageVector = Icons.Filled.KeyboardArrowDown,
                                contentDescription = "Schließen",
                                modifier = Modifier.size(24.dp),
                                tint = muted,
                            )
  }

  /**
   * Smallest icon in the set, at 18dp and muted. It draws the Close cross paired with the
   * description for removing.
   */
  @JvmField
  val removeIcon = @Composable {
    Icon(
                                            imageVector = Icons.Filled.Close,
                                            contentDescription = "Entfernen",
                                            modifier = Modifier.size(18.dp),
                                            tint = muted,
                                        )
  }
}
