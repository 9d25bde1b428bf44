package app.solrelio

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.solrelio.data.Api
import app.solrelio.data.DownloadManager
import app.solrelio.data.local.LocalLibrary
import app.solrelio.player.PlayerManager
import app.solrelio.player.PlayerUiState
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What the host gives the app under Robolectric: the stand-in from stubs/, a network, fresh singletons. */
object TestHost {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Starts stubs/youtube_stub.py once per JVM on a free port and points Api.client at it. */
    @Synchronized
    fun useStub(): String {
        System.getProperty(Api.STUB_PROPERTY)?.let { return it }
        val dir = System.getProperty("solrelio.stubDir") ?: "stubs"
        val p = ProcessBuilder("python3", File(dir, "youtube_stub.py").path).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val port = p.inputStream.bufferedReader().readLine()?.removePrefix("PORT ")?.trim()
            ?: error("Stand-in startet nicht")
        return "http://127.0.0.1:$port".also { System.setProperty(Api.STUB_PROPERTY, it) }
    }

    /** A GET to the stand-in itself (its control and log paths). */
    fun stub(path: String): String = URL(useStub() + path).readText()

    /** A network with internet, as a device has one; false leaves it without internet. */
    fun network(internet: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper, its clock following real time, until [cond] holds; fails after [timeoutMs]. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Zeit abgelaufen: $what")
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** The app's singletons outlive a test: start each from empty files and no player. */
    fun reset() {
        useStub()
        stub("/_stub/reset")
        network(true)
        PlayerManager.player?.release()
        PlayerManager.player = null
        PlayerManager._state.value = PlayerUiState()
        PlayerManager.resolvedUris.clear()
        LocalLibrary.loaded = false
        DownloadManager.appContext = null
        DownloadManager.queue.clear()
        DownloadManager.offlinePlaylists.clear()
        DownloadManager._state.value = DownloadManager.State()
    }

    /** Resets before the rules after it (the activity rule) start. */
    class Reset : TestRule {
        override fun apply(base: Statement, description: Description) = object : Statement() {
            override fun evaluate() { reset(); base.evaluate() }
        }
    }
}
