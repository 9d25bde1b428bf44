/*
 * Packages the import routine as a no-argument function object that holds the coroutine scope and
 * the nine state holders the routine is given.
 */
package app.solrelio.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class StartImportAction(
    private val scope: CoroutineScope,
    private val urlState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val titleState: MutableState<String>,
    private val sourceState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val songsState: MutableState<List<ImportSong>>,
    private val totalState: MutableState<Int>,
    private val stepState: MutableState<String>
) : () -> Unit {
    /**
     * Passes the holders themselves to startImport, not their values, so any writes it makes
     * through them land in the screen's shared state.
     */
    override fun invoke() = startImport(
        scope, urlState, loadingState, errorState, titleState, sourceState, nameState,
        songsState, totalState, stepState
    )
}
