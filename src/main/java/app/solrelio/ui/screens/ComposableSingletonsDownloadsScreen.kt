/*
 * Defines icon content as top-level composable lambdas that can be passed to any slot taking a
 * no-argument composable. Three wrap a Material icon tinted from the theme colors, and one draws a
 * play arrow inside a filled circle.
 */
package app.solrelio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.solrelio.ui.theme.buttonBlack
import app.solrelio.ui.theme.buttonOnBlack
import app.solrelio.ui.theme.muted
import app.solrelio.ui.theme.textWhite

/**
 * The content description gives screen readers a label for the back button.
 */
internal val backIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, "Zurück",
                tint = textWhite, modifier = Modifier.size(24.dp)
            )
        }

/**
 * At 22 dp this icon is slightly smaller than the 24 dp back icon and uses the muted tint instead
 * of white.
 */
internal val deleteAllIcon: @Composable () -> Unit = {
                            Icon(
                                Icons.Filled.Delete, "Alle löschen",
                                tint = muted, modifier = Modifier.size(22.dp)
                            )
                        }

/**
 * The arrow is 18 dp inside a 34 dp circle, leaving 8 dp on each side. The clip comes before the
 * background so the fill is drawn as a circle rather than a square.
 */
internal val playBadge: @Composable () -> Unit = {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(buttonBlack),
                    contentAlignment = Alignment.Center
                ) {
                    // A null content description makes accessibility services skip the arrow.
                    Icon(
                        Icons.Filled.PlayArrow, null,
                        tint = buttonOnBlack,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }

/**
 * Muted at 60% alpha makes the per-item delete icon fainter than the delete-all icon, which uses
 * muted at full strength.
 */
internal val deleteDownloadIcon: @Composable () -> Unit = {
                            Icon(
                                Icons.Filled.Delete,
                                "Download löschen",
                                tint = muted.copy(alpha = 0.6f),
                                modifier = Modifier.size(20.dp)
                            )
                        }
