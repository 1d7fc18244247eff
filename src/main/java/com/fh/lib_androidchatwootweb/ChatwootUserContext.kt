package com.fh.lib_androidchatwootweb

import java.io.Serializable

/**
 * The signed-in user the chat is opened for.
 *
 * @property identifier Stable user identifier; its identity hash is fetched before the chat loads.
 * @property name Display name sent with setUser.
 */
data class ChatwootUserContext(
    val identifier: String,
    val name: String,
) : Serializable {
    companion object {
        /** Trims the identifier; null or nothing left gives null, so the chat loads anonymously. */
        fun normalizedIdentifierOrNull(identifier: String?): String? = identifier?.trim()?.ifEmpty { null }
    }
}
