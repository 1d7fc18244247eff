package com.fh.lib_androidchatwootweb;

import N2.e_2;

public final class ChatwootValidators {

    public static final ChatwootValidators INSTANCE = new ChatwootValidators();

    private ChatwootValidators() {
    }

    public final String normalizedBaseUrl(String rawValue) {
        String trimmed = e_2.I(rawValue).toString();
        // Blank input falls back to the default site.
        if (trimmed.length() == 0) {
            return "https://support.example";
        }
        if (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    public final String normalizedApiBaseUrl(String rawValue) {
        String trimmed = e_2.I(rawValue).toString();
        String normalized = e_2.J(trimmed, '/');
        // The fallback is checked after J, so input that J reduces to nothing also gets the
        // default.
        if (normalized.length() == 0) {
            normalized = "https://api.support.example";
        }
        return normalized;
    }

    public final String normalizedWebsiteToken(String rawValue) {
        String trimmed = e_2.I(rawValue).toString();
        // Empty input gives null, not "", so callers must handle null.
        if (trimmed.length() > 0) {
            return trimmed;
        }
        return null;
    }
}
