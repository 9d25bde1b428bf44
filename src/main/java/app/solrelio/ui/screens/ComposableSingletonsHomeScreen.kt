/*
 * Provides two fixed item bodies for a lazy list: a greeting heading and an empty-state hint. Both
 * are typed as LazyItemScope extension lambdas, so they can be passed straight to a lazy list item
 * call. As @JvmField vals on an object, they are allocated once and reused.
 */
package app.solrelio.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.solrelio.ui.theme.muted
import app.solrelio.ui.theme.textWhite

/**
 * Lazy list item lambdas shared by HomeScreen.
 */
object ComposableSingletonsHomeScreen {
  /**
   * The text is produced by calling greeting() each time the item composes. statusBarsPadding
   * comes first in the modifier chain, so the 16dp padding is added inside the status bar inset
   * rather than overlapping it.
   */
  @JvmField                                                                                                                        val greetingHeader: @Composable LazyItemScope.() -> Unit = {
                Text(
                    text = greeting(),
                    modifier = Modifier
                        .statusBarsPadding()
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    style = MaterialTheme.typography.headlineLarge.copy(fontWeight = FontWeight.Bold),
                    color = textWhite,
                )
            }

  /**
   * Emits the hint text followed by a 12dp Spacer, which leaves a gap below the message.
   */
  @JvmField
  val emptyStateContent: @Composable LazyItemScope.() -> Unit = {
                Text(
                    text = "Noch ganz leer hier — tippe auf eine Stimmung, um Musik zu entdecken.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = muted,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
}
