/*
 * Answers a user identifier with its hash from private preferences when one is stored, and
 * otherwise requests it over HTTP on a shared cached thread pool and stores any non-blank answer
 * before calling back. The base URL is normalised first, so the cache key and the request use the
 * same form. hasCachedIdentifierHash reads that same key without fetching.
 */
package com.fh.lib_androidchatwootweb

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Fetches the identity hash (the HMAC the chat server checks in setUser) for a user identifier from
 * the API server: GET {apiBaseUrl}/api/v1/chatwoot/identifier_hash?portal=..&identifier=.. answers
 * {"identifier_hash": "..."}. A fetched hash is cached by portal, identifier and base URL.
 */
object ChatwootIdentityHashProvider {
    private const val PREFERENCES_NAME = "lib_chatwoot_identity_hash"
    internal const val PATH = "/api/v1/chatwoot/identifier_hash"

    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /** Answers the callback once, on a background thread or at once from the cache. */
    fun fetchIdentifierHash(
        context: Context,
        identifier: String,
        portal: String,
        timeoutSeconds: Long,
        baseUrlString: String,
        callback: (Result<String>) -> Unit,
    ) {
        val baseUrl = ChatwootValidators.normalizedApiBaseUrl(baseUrlString)
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val key = cacheKey(portal, identifier, baseUrl)
        // A cached hash answers synchronously on the caller's thread, so the callback can run
        // before fetchIdentifierHash returns.
        preferences.getString(key, null)?.let { cached ->
            callback(Result.success(cached))
            return
        }
        executor.execute {
            val result = runCatching {
                val query = "portal=" + URLEncoder.encode(portal, "UTF-8") +
                    "&identifier=" + URLEncoder.encode(identifier, "UTF-8")
                val connection = URL(baseUrl + PATH + "?" + query).openConnection() as HttpURLConnection
                // Seconds become milliseconds for both timeouts; for example, 15 gives 15000.
                connection.connectTimeout = (timeoutSeconds * 1000).toInt()
                connection.readTimeout = (timeoutSeconds * 1000).toInt()
                try {
                    // Any code outside 2xx, such as 404, becomes a failure through error, which
                    // runCatching captures.
                    if (connection.responseCode !in 200..299) {
                        error("Identity hash request failed with HTTP ${connection.responseCode}")
                    }
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    // optString gives an empty string for a missing key, and ifBlank turns that
                    // into a failure, so an empty hash is never cached.
                    JSONObject(body).optString("identifier_hash").ifBlank { error("No identifier_hash in response") }
                } finally {
                    connection.disconnect()
                }
            }
            // Only successes are stored, so a failed fetch is tried again on the next call; the
            // callback then runs on the pool thread, not the main thread.
            result.onSuccess { hash -> preferences.edit().putString(key, hash).apply() }
            callback(result)
        }
    }

    fun hasCachedIdentifierHash(context: Context, identifier: String, portal: String, baseUrlString: String): Boolean {
        val baseUrl = ChatwootValidators.normalizedApiBaseUrl(baseUrlString)
        return context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .contains(cacheKey(portal, identifier, baseUrl))
    }

    private fun cacheKey(portal: String, identifier: String, baseUrl: String): String = "$portal|$identifier|$baseUrl"
}
