/*
 * Normalizes three configuration strings by trimming whitespace. The two URL methods fall back to
 * fixed defaults when the input is empty, and the token method returns null instead.
 */
package com.fh.lib_androidchatwootweb;

import kotlin.text.StringsKt;

public final class ChatwootValidators {

    public static final ChatwootValidators INSTANCE = new ChatwootValidators();

    private ChatwootValidators() {
    }

    public static String normalizedBaseUrl(String rawValue) {
        String trimmed = StringsKt.trim(rawValue).toString();
        if (trimmed.length() == 0) {
            return "https://support.example";
        }
        if (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    public static String normalizedApiBaseUrl(String rawValue) {
        String trimmed = StringsKt.trim(rawValue).toString();
        String normalized = StringsKt.trimEnd(trimmed, '/');
        // The fallback is checked after trimEnd, so input that trimEnd reduces to nothing also
        // gets the default.
        if (normalized.length() == 0) {
            normalized = "https://api.support.example";
        }
        return normalized;
    }

    public static String normalizedWebsiteToken(String rawValue) {
        String trimmed = StringsKt.trim(rawValue).toString();
        if (trimmed.length() > 0) {
            return trimmed;
        }
        // Whitespace-only input also ends up here, since it is empty after trimming.
        return null;
    }
}
