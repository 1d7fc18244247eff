/*
 * Round-trips INI text through GameConfigCrypt. Each apply call takes encrypted bytes, sets keys
 * in one section and returns the result encrypted again, and the matching has check reads the keys
 * back. plain() turns a result into text for inspection.
 */
package app.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class GameConfigCryptTest {
    private fun plain(stored: ByteArray) = String(GameConfigCrypt.encrypt(stored)) // its own inverse

    @Test
    fun applySetsKeysInItsSectionAndCheckConfirmsThem() {
        // The second r.maxanisotropy line is lower-case and spaced, yet it is replaced, while the
        // same key under [Core.System] keeps its value. Matching is therefore per section and
        // ignores case and spacing.
        val engine = "[Core.System]\nr.MaxAnisotropy=2\n\n[ConsoleVariables]\nr.maxanisotropy = 2\nr.Other=1\n"
        val stored = GameConfigCrypt.encrypt(engine.toByteArray())
        assertFalse(GameConfigCrypt.hasAllDefaults(stored))
        val applied = GameConfigCrypt.applyConsoleVariables(stored)
        assertTrue(GameConfigCrypt.hasAllDefaults(applied))
        assertFalse(GameConfigCrypt.hasLevelOverrides(applied))
        val text = plain(applied)
        assertFalse(String(applied).contains("[ConsoleVariables]")) // stored encrypted, not as text
        assertTrue(text.startsWith("[Core.System]\nr.MaxAnisotropy=2\n\n[ConsoleVariables]\nr.MaxAnisotropy=8\nr.Other=1\n"))
        assertEquals(1, text.lines().count { it.startsWith("r.MaxAnisotropy=8") })

        // a file without the section gets it added; its other lines stay
        val settings = GameConfigCrypt.applyGameSettings(GameConfigCrypt.encrypt("[Other]\nA=1\n".toByteArray()))
        assertTrue(GameConfigCrypt.hasLevelOverrides(settings))
        // A missing section is appended after the existing lines.
        assertTrue(plain(settings).startsWith("[Other]\nA=1\n[CustomGameSetting]\n"))
        val graphics = GameConfigCrypt.applyGraphicSettings(GameConfigCrypt.encrypt(ByteArray(0)))
        assertTrue(GameConfigCrypt.hasGraphicSettingsOverrides(graphics))
    }

    @Test
    fun bytesThatDoNotDecryptToIniFail() {
        val unencrypted = "[GraphicSettings]\nUserQualityLevel=5\nUserFrameRate=120\n".toByteArray()
        // The bytes follow (i * 37 + 11) mod 256 and decrypt to nothing the INI parser accepts.
        val random = ByteArray(64) { (it * 37 + 11).toByte() }
        for (bytes in listOf(unencrypted, random)) {
            try {
                GameConfigCrypt.applyGraphicSettings(bytes)
                fail()
            } catch (e: IllegalArgumentException) {
                assertTrue(e.message!!.isNotBlank())
            }
            // The check answers false for the same bytes that make apply throw.
            assertFalse(GameConfigCrypt.hasGraphicSettingsOverrides(bytes))
        }
    }
}
