package app.solrelio

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.solrelio.data.DownloadManager
import app.solrelio.data.local.LocalLibrary
import app.solrelio.player.PlayerManager
import app.solrelio.ui.VybeRoot
import app.solrelio.ui.components.UpdateDialogHost

/**
 * Start der App: richtet Bibliothek, Downloads und Player ein und zeigt [VybeRoot]
 * mit dem Update-Dialog daneben.
 */
class MainActivity : ComponentActivity() {

    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocalLibrary.init(this)
        DownloadManager.init(this)
        PlayerManager.init(this)
        setContent {
            VybeRoot(::requestNotificationPermission)
            UpdateDialogHost()
        }
    }

    /** Ab Android 13 wird die Benachrichtigungs-Berechtigung einmal erfragt, solange sie fehlt. */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
