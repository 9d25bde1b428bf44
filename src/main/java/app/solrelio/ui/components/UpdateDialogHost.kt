/*
 * Shows update-related dialogs over the app by observing three state holders on UpdateController.
 * Each non-null value shows its own dialog: an offered update, a running download, or an error.
 * Buttons report back to the controller through its dismiss methods and the nullable startDownload
 * and cancelDownload callbacks. A dialog leaves the screen only when the controller resets its
 * state to null, not by closing itself. The three checks are independent, so if several states are
 * set at once, several dialogs show together.
 */
package app.solrelio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.solrelio.ui.theme.ButtonBlack
import app.solrelio.ui.theme.ButtonOnBlack
import app.solrelio.ui.theme.ErrorRed
import app.solrelio.ui.theme.LineSubtle
import app.solrelio.ui.theme.Lime
import app.solrelio.ui.theme.Muted
import app.solrelio.ui.theme.TextWhite
import app.solrelio.ui.theme.WebCard
import vybe.util.UpdateController

/**
 * App-weiter Host für UpdateController.
 */
@Composable
fun UpdateDialogHost() {
    // collectAsState recomposes this host whenever the controller publishes a new value, so
    // clearing a value to null is what removes its dialog.
    val update   by UpdateController.update.collectAsState()
    val progress by UpdateController.progress.collectAsState()
    val error    by UpdateController.error.collectAsState()

    // When update is null, nothing is composed and the available-update dialog disappears.
    update?.let { info ->
        UpdateAvailableDialog(
            info = info,
            onConfirm = {
                UpdateController.dismissUpdate()
                UpdateController.startDownload?.invoke(info)
            },
            onDismiss = { UpdateController.dismissUpdate() }
        )
    }
    progress?.let { p ->
        DownloadProgressDialog(
            progress = p,
            onCancel = { UpdateController.cancelDownload?.invoke() }
        )
    }
    // The error value is destructured into two components, used as the title and the message text.
    error?.let { (title, msg) ->
        UpdateErrorDialog(title, msg, Icons.Filled.FileDownload) {
            // Both the OK button and a dialog dismiss request end here, so every way out of the
            // error dialog clears the controller's error.
            UpdateController.dismissError()
        }
    }
}

/**
 * Offers an update. When info.mandatory is true, back/outside dismissal is ignored and the
 * "Später" button is hidden, so confirming is the only way out.
 */
@Composable
private fun UpdateAvailableDialog(
    info: UpdateController.UpdateInfo,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // A mandatory update swallows dismiss requests, so the dialog stays until the controller
    // clears update.
    Dialog(
        onDismissRequest = { if (!info.mandatory) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // usePlatformDefaultWidth = false lets this box set the width itself, up to 418dp. The
        // 24dp side padding sits inside that width, so the card is at most 370dp wide, or 312dp on
        // a 360dp-wide screen.
        Box(
            modifier = Modifier
                .widthIn(max = 418.dp)
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
        ) {
            // clip comes before background so the white fill takes the 16dp rounded corners.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 22.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(WebCard),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Filled.FileDownload, null, tint = Lime, modifier = Modifier.size(19.dp))
                        }
                        Spacer(Modifier.size(10.dp))
                        Text("Update verfügbar", style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold), color = TextWhite)
                    }
                    Text(
                        "Version ${info.version} · Build ${info.build}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Muted
                    )
                    Text("Neu in dieser Version", style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold), color = TextWhite)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(WebCard)
                            .padding(14.dp)
                    ) {
                        // heightIn caps the notes at 160dp and verticalScroll lets longer notes
                        // scroll inside the card, so the buttons stay visible however long
                        // releaseNotes is.
                        Text(
                            info.releaseNotes,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 160.dp)
                                .verticalScroll(rememberScrollState()),
                            color = TextWhite,
                            lineHeight = 20.sp,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // Tells the user why the "Später" button below is missing.
                    if (info.mandatory) {
                        Text(
                            "Dieses Update ist zwingend erforderlich.",
                            style = MaterialTheme.typography.bodySmall,
                            color = ErrorRed
                        )
                    }
                }
                Column(modifier = Modifier.padding(horizontal = 22.dp, vertical = 14.dp)) {
                    // onConfirm first clears update, then calls startDownload if it is set. If
                    // startDownload is null, the dialog only closes.
                    ActionButton("Jetzt aktualisieren", onConfirm, dark = true, modifier = Modifier.fillMaxWidth())
                    if (!info.mandatory) {
                        TextButton(
                            onClick = onDismiss,
                            modifier = Modifier.align(Alignment.CenterHorizontally)
                        ) { Text("Später", color = ButtonBlack, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold)) }
                    }
                }
            }
        }
    }
}

/**
 * Shows download progress. Its dismiss request does nothing, so it closes only when the controller
 * sets progress to null, or the user presses "Abbrechen" while cancelable is true.
 */
@Composable
private fun DownloadProgressDialog(
    progress: UpdateController.Progress,
    onCancel: () -> Unit
) {
    Dialog(
        onDismissRequest = { /* nicht schließen ohne Cancel */ },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .widthIn(max = 418.dp)
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .padding(horizontal = 22.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Wird aktualisiert…", style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold), color = TextWhite)
                // The status line shows whatever text the controller supplies, so this dialog does
                // no formatting of its own.
                Text(progress.status, style = MaterialTheme.typography.bodyMedium, color = Muted)
                // The grey track is full width. The lime fill inside it is aligned to the start
                // edge, so it grows from left to right.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(LineSubtle),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // Converts percent to a width fraction with float division, so percent 45
                    // gives 0.45 of the track width. The bar assumes percent lies between 0 and
                    // 100.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress.percent / 100f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(3.dp))
                            .background(Lime)
                    )
                }
                // The label shows the same percent value as the bar, for example "45 %".
                Text("${progress.percent} %", style = MaterialTheme.typography.labelMedium, color = Muted)
                // The cancel button appears only when the controller marks the download as
                // cancelable. Otherwise the user cannot close this dialog at all.
                if (progress.cancelable) {
                    // onCancel calls cancelDownload only if it is set. Closing the dialog still
                    // depends on the controller clearing progress.
                    TextButton(
                        onClick = onCancel,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    ) { Text("Abbrechen", color = ButtonBlack, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold)) }
                }
            }
        }
    }
}

/**
 * Generic error card. The icon is a parameter, and the host passes the download icon.
 */
@Composable
private fun UpdateErrorDialog(
    title: String,
    message: String,
    icon: ImageVector,
    onDismiss: () -> Unit
) {
    // Unlike the other two dialogs, this one passes onDismiss straight through, so back and
    // outside taps clear the error too.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .widthIn(max = 418.dp)
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = 22.dp, vertical = 18.dp)
                ) {
                    // The icon badge uses the error red at 12% alpha as its background, with the
                    // icon in full red on top.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(ErrorRed.copy(alpha = 0.12f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(icon, null, tint = ErrorRed, modifier = Modifier.size(20.dp))
                    }
                    Spacer(Modifier.size(12.dp))
                    Text(title, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold), color = TextWhite)
                }
                // Only horizontal padding is applied here; the header row above and the button
                // column below provide the vertical spacing.
                Text(
                    message,
                    color = Muted,
                    lineHeight = 20.sp,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 22.dp)
                )
                Column(modifier = Modifier.padding(horizontal = 22.dp, vertical = 14.dp)) {
                    ActionButton("OK", onDismiss, dark = true, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * Pill-shaped clickable button used by two dialogs; dark picks between the black and the card
 * color schemes for background and text.
 */
@Composable
private fun ActionButton(text: String, onClick: () -> Unit, dark: Boolean, modifier: Modifier = Modifier) {
    // The 24dp corner radius is half the 48dp height, which makes fully round ends. clip comes
    // before clickable, so the press feedback stays inside the pill shape.
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(if (dark) ButtonBlack else WebCard)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = if (dark) ButtonOnBlack else TextWhite,
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
        )
    }
}
