package app.solrelio.data.local

/**
 * One audio candidate for picking a URL; len may be null.
 */
private data class Cand(val url: String, val mime: String, val rate: Int, val len: Long?)
