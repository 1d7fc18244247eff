package app.config

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * The three Arena Breakout ini files are stored encrypted. Each apply decrypts a file, sets its keys
 * in its section and encrypts it again; each check decrypts a file and confirms every key it sets.
 */
object GameConfigCrypt {
    private val KEY = "UAGame.Config.Android".toByteArray(Charsets.UTF_8)

    /** Engine.ini */
    private val CONSOLE_VARIABLES = listOf(
        "r.MobileContentScaleFactor=1.5",
        "r.Shadow.MaxCSMResolution=2048",
        "r.MaxAnisotropy=8"
    )

    /** GameUserSettings.ini: the extreme quality and 120 fps levels of the settings menu. */
    private val CUSTOM_GAME_SETTINGS = listOf(
        "GraphicsQualityLevel=5",
        "FrameRateLevel=6"
    )

    /** UserDefineConfig.ini */
    private val GRAPHIC_SETTINGS = listOf(
        "UserQualityLevel=5",
        "UserFrameRate=120"
    )

    /** Position-keyed XOR: the same transform turns plain bytes into stored ones and back. */
    fun encrypt(plain: ByteArray): ByteArray =
        ByteArray(plain.size) { i -> (plain[i].toInt() xor KEY[i % KEY.size].toInt()).toByte() }

    private fun decrypt(stored: ByteArray): ByteArray = encrypt(stored)

    fun applyConsoleVariables(stored: ByteArray) = apply(stored, "[ConsoleVariables]", CONSOLE_VARIABLES)

    fun applyGameSettings(stored: ByteArray) = apply(stored, "[CustomGameSetting]", CUSTOM_GAME_SETTINGS)

    fun applyGraphicSettings(stored: ByteArray) = apply(stored, "[GraphicSettings]", GRAPHIC_SETTINGS)

    fun hasAllDefaults(stored: ByteArray) = hasAll(stored, "[ConsoleVariables]", CONSOLE_VARIABLES)

    fun hasLevelOverrides(stored: ByteArray) = hasAll(stored, "[CustomGameSetting]", CUSTOM_GAME_SETTINGS)

    fun hasGraphicSettingsOverrides(stored: ByteArray) = hasAll(stored, "[GraphicSettings]", GRAPHIC_SETTINGS)

    private fun apply(stored: ByteArray, section: String, entries: List<String>): ByteArray {
        val text = decryptIni(stored) ?: throw IllegalArgumentException("暗区配置无法解密")
        var lines = text.lines()
        if (lines.none { it.trim() == section }) {
            // The section is added at the end, after the last line of text
            lines = lines.dropLastWhile { it.isBlank() } + section + ""
        }
        val patched = setSectionLines(lines, section, entries, ::keyOf)
        return encrypt(patched.joinToString(newlineOf(text)).toByteArray(Charsets.UTF_8))
    }

    private fun hasAll(stored: ByteArray, section: String, entries: List<String>): Boolean {
        val lines = decryptIni(stored)?.lines() ?: return false
        val present = sectionLines(lines, section)?.map { it.trim() } ?: return false
        return entries.all { entry -> present.any { keyOf(it) == keyOf(entry) && it.substringAfter('=').trim() == entry.substringAfter('=') } }
    }

    /** The decrypted text, or null when it is not ini text (UTF-8 lines of sections, comments, keys). */
    private fun decryptIni(stored: ByteArray): String? {
        val text = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(decrypt(stored)))
                .toString()
        } catch (e: CharacterCodingException) {
            return null
        }
        val isIni = text.lines().all { line ->
            val trimmed = line.trim()
            trimmed.none { it < ' ' && it != '\t' } && (
                trimmed.isEmpty() || trimmed.startsWith(";") || trimmed.startsWith("#") ||
                    (trimmed.startsWith("[") && trimmed.endsWith("]")) || keyOf(trimmed) != null
                )
        }
        return if (isIni) text else null
    }

    private fun keyOf(line: String): String? {
        val trimmed = line.trim()
        if (trimmed.startsWith("[") || !trimmed.contains('=')) return null
        return trimmed.substringBefore('=').trim().lowercase().ifEmpty { null }
    }
}
