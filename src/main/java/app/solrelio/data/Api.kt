package app.solrelio.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * Gemeinsamer HTTP-Client und lokales Backend.
 *
 * Ist die System-Property [STUB_PROPERTY] gesetzt (z. B. "http://127.0.0.1:8765"), gehen alle
 * Anfragen an diese Adresse; Pfad und Query bleiben, der ursprüngliche Host steht im Header
 * "X-Original-Host". Ohne die Property ändert sich nichts.
 */
object Api {
    const val STUB_PROPERTY = "solrelio.stub"

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val req = chain.request()
                val stub = System.getProperty(STUB_PROPERTY)?.takeIf { it.isNotBlank() }?.toHttpUrl()
                    ?: return@addInterceptor chain.proceed(req)
                val url = req.url.newBuilder().scheme(stub.scheme).host(stub.host).port(stub.port).build()
                chain.proceed(req.newBuilder().url(url).header("X-Original-Host", req.url.host).build())
            }
            .build()
    }

    val service: LocalService get() = LocalService
}

/** Führt einen Backend-Aufruf aus und liefert das Ergebnis als [Result]; Abbrüche werden weitergereicht. */
suspend fun <T> safeApi(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Result.failure(e)
}
