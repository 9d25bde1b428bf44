/*
 * Pairs a display label with a separate tag string.
 */
package app.solrelio.ui.screens

internal data class Pick(val label: String, val tag: String)
