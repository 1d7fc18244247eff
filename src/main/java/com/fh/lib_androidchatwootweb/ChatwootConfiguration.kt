/*
 * Holds the settings for an embedded Chatwoot web widget as a serializable value, with defaults
 * for host, project, texts, colour, timeout and locale. Locale is trimmed once at construction,
 * and again when read through effectiveLocale, because the field stays writable.
 */
package com.fh.lib_androidchatwootweb

import java.io.Serializable

/**
 * Configuration for an embedded Chatwoot web widget.
 *
 * @property websiteToken Website token of the Chatwoot inbox.
 * @property customAttributes Custom widget attributes.
 */
data class ChatwootConfiguration(
    val websiteToken: String,
    val baseUrl: String = "https://kf.support.example",
    val projectName: String = "geshizhuanhuan",
    val userContext: ChatwootUserContext? = null,
    val customAttributes: LinkedHashMap<String, ChatwootParameterValue> = linkedMapOf(),
    val texts: ChatwootTextConfiguration = ChatwootTextConfiguration(),
    val showNavigationBar: Boolean = false,
    val backgroundColor: Int = DEFAULT_BACKGROUND_COLOR,
    val timeoutIntervalSeconds: Long = DEFAULT_TIMEOUT_SECONDS,
    var locale: String = DEFAULT_LOCALE,
    val apiBaseUrl: String = DEFAULT_API_BASE_URL,
) : Serializable {
    /**
     * Takes the project as a ChatwootProjectName and stores its rawValue() string; locale and
     * apiBaseUrl keep their defaults.
     */
    constructor(
        websiteToken: String,
        baseUrl: String = "https://kf.support.example",
        projectName: ChatwootProjectName = ChatwootProjectName.GESHIZHUANHUAN,
        userContext: ChatwootUserContext? = null,
        customAttributes: LinkedHashMap<String, ChatwootParameterValue> = linkedMapOf(),
        texts: ChatwootTextConfiguration = ChatwootTextConfiguration(),
        showNavigationBar: Boolean = false,
        backgroundColor: Int = DEFAULT_BACKGROUND_COLOR,
        timeoutIntervalSeconds: Long = DEFAULT_TIMEOUT_SECONDS,
    ) : this(
        websiteToken = websiteToken,
        baseUrl = baseUrl,
        projectName = projectName.rawValue(),
        userContext = userContext,
        customAttributes = customAttributes,
        texts = texts,
        showNavigationBar = showNavigationBar,
        backgroundColor = backgroundColor,
        timeoutIntervalSeconds = timeoutIntervalSeconds,
    )

    init {
        // For example, " en_US " becomes "en_US" and "   " becomes "zh_CN".
        locale = normalizedLocale(locale)
    }

    /**
     * A later assignment to locale skips init, so the value is normalized again here.
     */
    internal fun effectiveLocale(): String = normalizedLocale(locale)

    /**
     * A zero or negative timeout, such as -5, yields 30; 45 stays 45.
     */
    fun effectiveTimeoutSeconds(): Long =
        if (timeoutIntervalSeconds > 0L) timeoutIntervalSeconds else DEFAULT_TIMEOUT_SECONDS

    companion object {
        const val DEFAULT_LOCALE: String = "zh_CN"
        const val DEFAULT_TIMEOUT_SECONDS: Long = 30L
        const val DEFAULT_API_BASE_URL: String = "https://api-kf.support.example"
        /**
         * The Long literal 0xFFFFFFFF converts to the Int -1, which is opaque white as an ARGB
         * colour.
         */
        const val DEFAULT_BACKGROUND_COLOR: Int = 0xFFFFFFFF.toInt()

        /** Trims the locale and falls back to [DEFAULT_LOCALE] when nothing is left. */
        private fun normalizedLocale(locale: String): String = locale.trim().ifEmpty { DEFAULT_LOCALE }
    }
}
