/*
 * Checks three parts of GraphicsConfig. patchProfile writes FANS_CVAR_LINES into the two
 * device-profile sections of an INI profile, hasAllCVarLines confirms they are there, and
 * buildConfig builds the EnjoyCJZC.ini text from a patched profile.
 */
package app.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class GraphicsConfigTest {
    private val fans = GraphicsConfig.FANS_CVAR_LINES

    @Test
    fun patchReplacesSameNamedCVarsInBothSectionsAndKeepsOtherLines() {
        // The input has CRLF line endings, a lower-case, spaced duplicate of MobileHDR in the
        // backup section, and the same CVar under [Other], which must stay untouched.
        val profile = listOf(
            "[UserCustom DeviceProfile]", "+CVars=r.MobileHDR=0", "; own", "+CVars=r.UserOwn=3", "",
            "[BackUp DeviceProfile]", "+CVars=r.mobilehdr = 0", "+CVars=r.MobileHDR=0", "",
            "[Other]", "+CVars=r.MobileHDR=0", ""
        ).joinToString("\r\n")
        val patched = GraphicsConfig.patchProfile(profile.toByteArray())
        assertTrue(GraphicsConfig.hasAllCVarLines(patched))
        // The same-named CVar is replaced in place by fans[1] and the section's own lines stay.
        // The remaining fan lines are appended before the section's blank line, and the duplicate
        // in the backup section is dropped.
        val expected = listOf(
            listOf("[UserCustom DeviceProfile]", fans[1], "; own", "+CVars=r.UserOwn=3") + fans.minus(fans[1]) + "",
            listOf("[BackUp DeviceProfile]", fans[1]) + fans.minus(fans[1]) + "",
            listOf("[Other]", "+CVars=r.MobileHDR=0", "")
        ).flatten().joinToString("\r\n")
        assertEquals(expected, String(patched))

        // EnjoyCJZC.ini takes the CVar lines of the patched [UserCustom DeviceProfile]
        val enjoy = listOf("[FansSwitcher]", fans[1], "+CVars=r.UserOwn=3") + fans.minus(fans[1]) +
            "" + "[FansCustom]" + GraphicsConfig.FANS_CUSTOM_LINES + ""
        // The output is LF-joined and carries only +CVars lines, so the "; own" comment line is
        // left out.
        assertEquals(enjoy.joinToString("\n"), String(GraphicsConfig.buildConfig(patched)))
    }

    @Test
    fun profileWithoutBothSectionsFailsAndIsNotAccepted() {
        val onlyUser = "[UserCustom DeviceProfile]\n${fans.joinToString("\n")}\n".toByteArray()
        try {
            GraphicsConfig.patchProfile(onlyUser)
            fail()
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message!!.contains("[BackUp DeviceProfile]"))
        }
        assertFalse(GraphicsConfig.hasAllCVarLines(onlyUser))
        val skeleton = GraphicsConfig.patchProfile("[UserCustom DeviceProfile]\n[BackUp DeviceProfile]\n".toByteArray())
        assertTrue(GraphicsConfig.hasAllCVarLines(skeleton))
        // Removing the fans[3] line that sits right before a section header is enough to make the
        // check fail.
        assertFalse(GraphicsConfig.hasAllCVarLines(String(skeleton).replace(fans[3] + "\n[", "[").toByteArray()))
    }
}
