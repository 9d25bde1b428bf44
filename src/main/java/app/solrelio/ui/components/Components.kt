package app.solrelio.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.solrelio.data.DownloadManager
import app.solrelio.data.Song
import app.solrelio.ui.theme.ErrorRed
import app.solrelio.ui.theme.VioletGlowMd
import app.solrelio.ui.theme.buttonBlack
import app.solrelio.ui.theme.buttonOnBlack
import app.solrelio.ui.theme.lime
import app.solrelio.ui.theme.muted
import app.solrelio.ui.theme.success
import app.solrelio.ui.theme.webCard
import coil.compose.AsyncImage

/** Ladeanzeige, mittig in voller Breite. */
@Composable
fun LoadingBox() {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = lime, strokeWidth = 2.dp, modifier = Modifier.size(28.dp))
    }
}

/** Fehler- oder Hinweistext, mittig. */
@Composable
fun ErrorBox(message: String) {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(message, color = muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

/** Hintergrund mit sanftem Schein oben; der Inhalt liegt darüber. */
@Composable
fun GlowBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier) {
        Box(Modifier.fillMaxWidth().height(220.dp).background(Brush.verticalGradient(listOf(VioletGlowMd, VioletGlowMd.copy(alpha = 0f)))))
        content()
    }
}

/** Cover eines Songs; die Kartenfarbe steht, solange das Bild lädt oder fehlt. */
@Composable
fun SongArtwork(url: String?, sizeDp: Int, cornerRadius: Int = 6) {
    Box(Modifier.size(sizeDp.dp).clip(RoundedCornerShape(cornerRadius.dp)).background(webCard)) {
        if (!url.isNullOrEmpty()) {
            AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
        }
    }
}

/** Schwarzer Hauptbutton mit optionalem Icon vor dem Text. */
@Composable
fun VybeButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, leadingIcon: (@Composable () -> Unit)? = null) {
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        colors = ButtonDefaults.buttonColors(containerColor = buttonBlack, contentColor = buttonOnBlack),
    ) {
        leadingIcon?.let { it(); Spacer(Modifier.width(6.dp)) }
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/** Sekunden als "m:ss" bzw. "h:mm:ss". */
fun formatDuration(seconds: Int): String {
    val s = seconds.coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s % 60) else "%d:%02d".format(m, s % 60)
}

/** Drei Balken, die sich beim Abspielen bewegen und sonst still stehen. */
@Composable
fun VybeEqualizer(playing: Boolean, modifier: Modifier = Modifier, barWidth: Dp = 3.dp, maxHeight: Dp = 14.dp, gap: Dp = 2.dp) {
    val transition = rememberInfiniteTransition(label = "equalizer")
    Row(modifier.height(maxHeight), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Bottom) {
        listOf(420, 560, 350).forEachIndexed { i, ms ->
            val fraction = if (playing) {
                val f by transition.animateFloat(0.3f, 1f, infiniteRepeatable(tween(ms, easing = LinearEasing), RepeatMode.Reverse), label = "bar$i")
                f
            } else 0.35f + 0.15f * i
            Box(Modifier.width(barWidth).height(maxHeight * fraction).clip(RoundedCornerShape(1.dp)).background(lime))
        }
    }
}

/**
 * Download-Knopf eines Songs: lädt herunter, zeigt Fortschritt, Fertig oder Fehler aus
 * [DownloadManager.state]; ein fertiger Download wird per Tipp gelöscht, ein fehlgeschlagener neu versucht.
 */
@Composable
fun DownloadButton(song: Song, modifier: Modifier = Modifier) {
    val state by DownloadManager.state.collectAsState()
    val id = song.youtubeVideoId
    when (val st = state.statuses[id]) {
        is DownloadManager.Status.Progress, DownloadManager.Status.Pending -> IconButton(onClick = { DownloadManager.cancel(id) }, modifier = modifier) {
            val p = st as? DownloadManager.Status.Progress
            if (p != null && !p.indeterminate) CircularProgressIndicator(progress = { p.fraction }, color = lime, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
            else CircularProgressIndicator(color = lime, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
        }
        DownloadManager.Status.Done -> IconButton(onClick = { DownloadManager.delete(id) }, modifier = modifier) {
            Icon(Icons.Filled.CheckCircle, "Heruntergeladen", tint = success, modifier = Modifier.size(20.dp))
        }
        is DownloadManager.Status.Failed -> IconButton(onClick = { DownloadManager.enqueue(listOf(song)) }, modifier = modifier) {
            Icon(Icons.Filled.ErrorOutline, "Download fehlgeschlagen: ${st.reason}", tint = ErrorRed, modifier = Modifier.size(20.dp))
        }
        null -> IconButton(onClick = { DownloadManager.enqueue(listOf(song)) }, modifier = modifier) {
            Icon(Icons.Filled.FileDownload, "Herunterladen", tint = muted, modifier = Modifier.size(20.dp))
        }
    }
}
