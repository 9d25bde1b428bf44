/*
 * Builds the app's root Compose UI: a themed shell whose bottom bar stacks a mini player above a
 * four-tab bar, a NavHost that maps route strings to screens, and a full-screen player overlay
 * drawn over both. Playback state and position come from PlayerManager flows, collected as Compose
 * state, so the mini player and its progress line recompose on every update. Screens get plain
 * callbacks instead of the nav controller. Each play action goes through mainShellPlaySongs, and
 * each playlist opening goes through mainShellOpenPlaylist. Tab switches pop back to "home" while
 * saving and restoring each tab's stack.
 */
package app.solrelio.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.solrelio.data.Song
import app.solrelio.player.PlayerManager
import app.solrelio.ui.components.VybeEqualizer
import app.solrelio.ui.screens.DownloadsScreen
import app.solrelio.ui.screens.FullPlayerScreen
import app.solrelio.ui.screens.HomeScreen
import app.solrelio.ui.screens.ImportScreen
import app.solrelio.ui.screens.LibraryScreen
import app.solrelio.ui.screens.LikedScreen
import app.solrelio.ui.screens.PlaylistScreen
import app.solrelio.ui.screens.SearchScreen
import app.solrelio.ui.theme.VybeTheme
import app.solrelio.ui.theme.LineSubtle
import app.solrelio.ui.theme.Lime
import app.solrelio.ui.theme.Muted
import app.solrelio.ui.theme.TextWhite
import app.solrelio.ui.theme.WebCard
import app.solrelio.ui.theme.ButtonBlack
import app.solrelio.ui.theme.ButtonOnBlack
import coil.compose.AsyncImage
import kotlin.ranges.coerceIn

/**
 * The list order is the left-to-right order of the bar. Each route string must match a composable
 * route in the NavHost, because NavController.navigate throws IllegalArgumentException for an
 * unknown route. The search tab uses the same icon for both states, so only its tint and label
 * weight change when selected.
 */
private val TABS = listOf(
    TabDef("home", "Start", Icons.Outlined.Home, Icons.Filled.Home),
    TabDef("search", "Suchen", Icons.Filled.Search, Icons.Filled.Search),
    TabDef("liked", "Favoriten", Icons.Filled.FavoriteBorder, Icons.Filled.Favorite),
    TabDef("library", "Bibliothek", Icons.Outlined.LibraryMusic, Icons.Filled.LibraryMusic),
)

/**
 * viewModel() returns the AppViewModel held by the nearest ViewModelStoreOwner. The same instance
 * therefore survives recomposition and is shared by every screen below.
 */
@Composable
fun VybeRoot(onRequestNotificationPermission: () -> Unit) {
    val appVm: AppViewModel = viewModel()
    VybeTheme {
        MainShell(appVm, onRequestNotificationPermission)
    }
}

@Composable
private fun MainShell(vm: AppViewModel, onRequestNotificationPermission: () -> Unit) {
    val nav = rememberNavController()
    val context = LocalContext.current
    // Kept with remember rather than rememberSaveable, so the overlay stays open across tab
    // switches but closes after the composition is recreated, for example on a configuration
    // change.
    var showFullPlayer by remember { mutableStateOf(false) }
    val player by PlayerManager.state.collectAsState()
    val pos by PlayerManager.position.collectAsState()
    // The back stack entry can be null on the first frame before the graph is set. VybeTabBar
    // treats a null route as "home" so a tab is still highlighted.
    val bsEntry by nav.currentBackStackEntryAsState()
    val route = bsEntry?.destination?.route

    // Any non-zero bottom IME inset, in pixels, counts as the keyboard being open. This value
    // hides the whole bottom bar so it does not ride on top of the keyboard.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0

    // Das Scaffold wendet selbst keine System-Insets auf den Inhalt an.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            bottomBar = {
                AnimatedVisibility(
                    visible = !imeVisible,
                    enter = slideInVertically(tween(250)) { it },
                    exit = slideOutVertically(tween(200)) { it },
                ) {
                    Column {
                        AnimatedVisibility(
                            visible = player.current != null,
                            enter = slideInVertically(tween(250)) { it },
                            exit = slideOutVertically(tween(200)) { it },
                        ) {
                            // AnimatedVisibility keeps composing its content while the exit
                            // animation runs. By then current may already be null, so this let
                            // guards against that case rather than asserting non-null.
                            player.current?.let { cur ->
                                val playing = player.isPlaying
                                // Example: positionMs 30000 with durationMs 120000 gives 0.25. A
                                // duration of 0 or less yields 0 instead of dividing by it. The
                                // clamp keeps a position past the duration at 1.
                                val progress = if (pos.durationMs > 0) (pos.positionMs.toFloat() / pos.durationMs).coerceIn(0f, 1f) else 0f
                                MiniPlayer(
                                    song = cur,
                                    isPlaying = playing,
                                    progress = progress,
                                    onTap = { showFullPlayer = true },
                                    onToggle = { PlayerManager.toggle() },
                                    onNext = { PlayerManager.next() },
                                )
                            }
                        }
                        VybeTabBar(
                            currentRoute = route,
                            onSelect = { t ->
                                nav.navigate(t) {
                                    // Everything above "home" is popped and its state saved.
                                    // restoreState brings back the selected tab's saved stack, and
                                    // launchSingleTop keeps a second copy of the same tab from
                                    // being pushed. Selecting "home" pops back to the existing
                                    // home entry without recreating it.
                                    popUpTo("home") { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                        )
                    }
                }
            },
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                NavHost(nav, startDestination = "home") {
                    // The lambdas are passed positionally, so their order must match HomeScreen's
                    // parameter order. The search lambda calls vm.requestSearch before navigating
                    // to the search tab.
                    composable("home") { HomeScreen(vm,
                        { id, name -> mainShellOpenPlaylist(nav, id, name) },
                        { nav.navigate("liked") { popUpTo("home") { saveState = true }; launchSingleTop = true; restoreState = true } },
                        { nav.navigate("library") { popUpTo("home") { saveState = true }; launchSingleTop = true; restoreState = true } },
                        { songs, index -> mainShellPlaySongs(context, onRequestNotificationPermission, songs, index) },
                        { q -> vm.requestSearch(q); nav.navigate("search") { popUpTo("home") { saveState = true }; launchSingleTop = true; restoreState = true } },
                    ) }
                    composable("search") { SearchScreen(vm, { songs, index -> mainShellPlaySongs(context, onRequestNotificationPermission, songs, index) }) }
                    // "downloads" is reached with the tab options, so it replaces the tab stack
                    // above home. "import" is pushed plainly on top of library, so popping it
                    // returns to library.
                    composable("library") { LibraryScreen(vm,
                        { id, name -> mainShellOpenPlaylist(nav, id, name) },
                        { nav.navigate("liked") { popUpTo("home") { saveState = true }; launchSingleTop = true; restoreState = true } },
                        { nav.navigate("downloads") { popUpTo("home") { saveState = true }; launchSingleTop = true; restoreState = true } },
                        { nav.navigate("import") },
                    ) }
                    composable("downloads") { DownloadsScreen({ nav.popBackStack() }, { songs, index -> mainShellPlaySongs(context, onRequestNotificationPermission, songs, index) }) }
                    composable("import") { ImportScreen({ nav.popBackStack() }, { id, name -> mainShellOpenPlaylist(nav, id, name) }, { songs, index -> mainShellPlaySongs(context, onRequestNotificationPermission, songs, index) }) }
                    composable("liked") { LikedScreen(vm, { songs, index -> mainShellPlaySongs(context, onRequestNotificationPermission, songs, index) }) }
                    // id is a required path segment, and name is an optional query argument that
                    // falls back to "Playlist" when omitted.
                    composable(
                        route = "playlist/{id}?name={name}",
                        arguments = listOf(
                            navArgument("id") { type = NavType.StringType },
                            navArgument("name") { type = NavType.StringType; defaultValue = "Playlist" },
                        ),
                    ) { backStack ->
                        val id = backStack.arguments?.getString("id") ?: ""
                        val name = backStack.arguments?.getString("name") ?: "Playlist"
                        PlaylistScreen(
                            id,
                            name,
                            { nav.popBackStack() },
                            { vm.refreshLibrary(); nav.popBackStack() },
                            { list, index -> mainShellPlaySongs(context, onRequestNotificationPermission, list, index) },
                        )
                    }
                }
            }
        }

        // Composed after the Scaffold inside the same Box, so it draws above the NavHost and the
        // bottom bar. Its close callback just clears the flag.
        if (showFullPlayer) {
            FullPlayerScreen(vm, { showFullPlayer = false })
        }
    }
}

/**
 * Starts the queue at the given index first, then invokes the permission callback. That callback
 * runs on every play action, not only the first, so any once-only check belongs to the caller.
 */
internal fun mainShellPlaySongs(
    context: android.content.Context,
    onRequestNotificationPermission: () -> Unit,
    songs: List<Song>,
    index: Int,
) {
    PlayerManager.playQueue(context, songs, index)
    onRequestNotificationPermission()
}

/** Öffnet die Detailansicht einer Playlist. */
internal fun mainShellOpenPlaylist(nav: NavHostController, id: String, name: String) {
    nav.navigate(Routes.playlist(id, name))
}

/**
 * Highlights one or more tabs from the current route and reports the tapped tab's route string
 * through onSelect.
 */
@Composable
private fun VybeTabBar(
    currentRoute: String?,
    onSelect: (String) -> Unit,
) {
    // navigationBarsPadding comes before background in the chain, so the white fill covers only
    // the bar itself. The system navigation area below shows the outer Box's background color.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .background(Color.White),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(LineSubtle),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // A tab is selected when its route matches exactly. "home" is also selected for a null
            // route, and "library" also for its sub-screens. Example: a playlist entry reports the
            // pattern "playlist/{id}?name={name}", which starts with "playlist/", so Bibliothek
            // lights up even when the playlist was opened from Start.
            TABS.forEach { t ->
                val selected = currentRoute == t.route || (currentRoute == null && t.route == "home") ||
                    (t.route == "library" && currentRoute != null &&
                        (currentRoute.startsWith("playlist/") || currentRoute == "downloads" || currentRoute == "import"))
                // weight(1f) gives all four tabs equal widths, and the whole column, icon plus
                // label, is the tap target.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onSelect(t.route) }
                        .padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = if (selected) t.iconSelected else t.icon,
                        contentDescription = t.label,
                        modifier = Modifier.size(23.dp),
                        tint = if (selected) TextWhite else Muted,
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = t.label,
                        color = if (selected) TextWhite else Muted,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * A compact row with artwork, title and artist, plus play/pause and next buttons, above a thin
 * progress line. It holds no state, and every action is delegated to the callbacks passed in.
 */
@Composable
private fun MiniPlayer(
    song: Song,
    isPlaying: Boolean,
    progress: Float,
    onTap: () -> Unit,
    onToggle: () -> Unit,
    onNext: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White),
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(LineSubtle))
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the artwork and text area opens the full player. The two buttons sit outside
            // this row and keep their own clicks.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onTap() },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(WebCard),
                ) {
                    AsyncImage(
                        model = song.thumbnail,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.matchParentSize(),
                    )
                    // While playing, the artwork is dimmed with a 35 % black layer and an
                    // equalizer is drawn centered on top.
                    if (isPlaying) {
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.35f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            VybeEqualizer(true, Modifier, 2.5.dp, 11.dp, 2.dp)
                        }
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = song.title,
                        color = TextWhite,
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Medium),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = song.artist,
                        color = Muted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The button keeps a 44 dp touch target while drawing a smaller 36 dp circle.
            // RoundedCornerShape(50) means 50 percent, which makes the square a circle.
            IconButton(onClick = onToggle, modifier = Modifier.size(44.dp)) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(50))
                        .background(ButtonBlack),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(19.dp),
                        tint = ButtonOnBlack,
                    )
                }
            }
            IconButton(onClick = onNext, modifier = Modifier.size(44.dp)) {
                Icon(
                    imageVector = Icons.Filled.SkipNext,
                    contentDescription = "Weiter",
                    modifier = Modifier.size(22.dp),
                    tint = TextWhite,
                )
            }
        }
        // A 2 dp track whose Lime fill takes the given fraction of the width. It is clamped again
        // here because MiniPlayer accepts any Float from its caller.
        Box(Modifier.fillMaxWidth().height(2.dp).background(LineSubtle)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress.coerceIn(0f, 1f))
                    .height(2.dp)
                    .background(Lime),
            )
        }
    }
}
