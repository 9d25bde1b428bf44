package app.solrelio.data

/** Fehler-Body mit optionalem Fehler und Detail. */
data class ErrorResponse(val error: String? = null, val detail: String? = null)
