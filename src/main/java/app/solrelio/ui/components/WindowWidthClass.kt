/*
 * Three width classes; windowWidthClassFor splits them at 600dp and 840dp.
 */
package app.solrelio.ui.components

enum class WindowWidthClass { Compact, Medium, Expanded }
