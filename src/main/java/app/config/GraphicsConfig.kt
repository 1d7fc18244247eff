package app.config

/**
 * The boosted Peace Elite profile: the `+CVars=` lines set in UserCustom.ini and the EnjoyCJZC.ini
 * built from the patched profile.
 */
object GraphicsConfig {
    /** Set in both device-profile sections of UserCustom.ini and listed under [FansSwitcher]. */
    val FANS_CVAR_LINES = listOf(
        "+CVars=r.MobileContentScaleFactor=1.5",
        "+CVars=r.MobileHDR=1",
        "+CVars=r.Shadow.MaxCSMResolution=2048",
        "+CVars=r.StaticMeshLODDistanceScale=0.8"
    )

    /** Listed under [FansCustom] of EnjoyCJZC.ini. */
    val FANS_CUSTOM_LINES = listOf(
        "UserQualitySetting=4",
        "UserFrameRateSetting=6"
    )

    private val PROFILE_SECTIONS = listOf("[UserCustom DeviceProfile]", "[BackUp DeviceProfile]")

    /**
     * Sets every line of [FANS_CVAR_LINES] in both device-profile sections: a CVar of the same name
     * is replaced where it stands, a missing one is added at the end of the section, and every
     * other line is kept. A profile without both sections is not patched.
     */
    fun patchProfile(profile: ByteArray): ByteArray {
        val text = profile.toString(Charsets.UTF_8)
        var lines = text.lines()
        for (section in PROFILE_SECTIONS) {
            require(lines.any { it.trim() == section }) { "游戏配置缺少 $section 段" }
            lines = setSectionLines(lines, section, FANS_CVAR_LINES, ::cVarName)
        }
        return lines.joinToString(newlineOf(text)).toByteArray(Charsets.UTF_8)
    }

    /** True when both device-profile sections hold every line of [FANS_CVAR_LINES]. */
    fun hasAllCVarLines(profile: ByteArray): Boolean {
        val lines = profile.toString(Charsets.UTF_8).lines()
        return PROFILE_SECTIONS.all { section ->
            val present = sectionLines(lines, section)?.map { it.trim() } ?: return false
            present.containsAll(FANS_CVAR_LINES)
        }
    }

    /**
     * EnjoyCJZC.ini: [FansSwitcher] with the `+CVars=` lines of the patched profile's
     * [UserCustom DeviceProfile], then [FansCustom] with [FANS_CUSTOM_LINES].
     */
    fun buildConfig(userConfig: ByteArray): ByteArray {
        val lines = userConfig.toString(Charsets.UTF_8).lines()
        val cVars = sectionLines(lines, PROFILE_SECTIONS[0]).orEmpty()
            .map { it.trim() }
            .filter { cVarName(it) != null }
        val content = listOf("[FansSwitcher]") + cVars + "" + "[FansCustom]" + FANS_CUSTOM_LINES
        return content.joinToString("\n", postfix = "\n").toByteArray(Charsets.UTF_8)
    }

    private fun cVarName(line: String): String? {
        val trimmed = line.trim()
        if (!trimmed.startsWith("+CVars=")) return null
        return trimmed.removePrefix("+CVars=").substringBefore('=').trim().lowercase()
    }
}

internal fun newlineOf(text: String): String = if (text.contains("\r\n")) "\r\n" else "\n"

private fun isHeader(line: String) = line.trim().startsWith("[")

/** The lines after [header] up to the next section header, or null when there is no such section. */
internal fun sectionLines(lines: List<String>, header: String): List<String>? {
    val start = lines.indexOfFirst { it.trim() == header }
    if (start < 0) return null
    val rest = lines.drop(start + 1)
    val end = rest.indexOfFirst { isHeader(it) }
    return if (end < 0) rest else rest.take(end)
}

/**
 * Sets [entries] in the section [header] (which must be present): the first line whose key (by
 * [keyOf]) matches an entry becomes that entry, later lines of the same key are dropped, entries not
 * found are added after the section's last non-blank line. Lines of other sections stay as they are.
 */
internal fun setSectionLines(
    lines: List<String>,
    header: String,
    entries: List<String>,
    keyOf: (String) -> String?
): List<String> {
    val start = lines.indexOfFirst { it.trim() == header }
    val afterHeader = lines.drop(start + 1).indexOfFirst { isHeader(it) }
    val end = if (afterHeader < 0) lines.size else start + 1 + afterHeader
    val written = mutableSetOf<String>()
    val body = ArrayList<String>()
    for (line in lines.subList(start + 1, end)) {
        val key = keyOf(line)
        val entry = entries.firstOrNull { key != null && keyOf(it) == key }
        when {
            entry == null -> body += line
            written.add(key!!) -> body += entry
        }
    }
    val insertAt = body.indexOfLast { it.isNotBlank() } + 1
    body.addAll(insertAt, entries.filter { keyOf(it) !in written })
    return lines.subList(0, start + 1) + body + lines.subList(end, lines.size)
}
