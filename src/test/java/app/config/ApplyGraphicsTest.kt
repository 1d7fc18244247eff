/*
 * Drives the graphics and Shizuku method channels under Robolectric to apply settings for the PUBG
 * and UAM packages, then checks the files left under external storage and the backups kept in
 * ConfigStore preferences. Most tests start with ready(), which installs ShizukuServer with
 * permission granted and connects until the status map says ready. They then lay out the game's
 * files with file() and call apply(), which polls until the reply lands. tearDown destroys the
 * last launched activity and deletes both game directories and any parents left empty, so one
 * test's files do not reach the next.
 */
package app.config

import android.util.Base64
import app.bridge.ConfigStore
import app.shizuku.StatusHolder
import com.ralvaro.gamegraphics.shizuku.IPrivilegedService
import com.ralvaro.gamegraphics.shizuku.PrivilegedService
import com.ralvaro.gamegraphics.shizuku.ShizukuManager
import com.renbera.jqhzjsq.MainActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import shizukuserver.ShizukuServer
import testsupport.Dart

/** Applying graphics for both games: applyConfig / applyGraphics played from Dart, against real files at the games' paths. */
@RunWith(RobolectricTestRunner::class)
class ApplyGraphicsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by launch(). When a test launches twice, this keeps only the last activity for tearDown,
     * so the first must be destroyed by hand.
     */
    private var controller: ActivityController<MainActivity>? = null
    private lateinit var server: ShizukuServer
    private val prefs get() = ConfigStore(app).prefs

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        for (game in listOf(PUBG, UAM)) File(DATA + game).deleteRecursively()
        // File.delete fails on a non-empty directory. The loop therefore climbs from the data
        // directory towards the root, removing only directories left empty, and stops at the first
        // one that still holds something.
        var parent: File? = File(DATA)
        while (parent != null && parent.delete()) parent = parent.parentFile
    }

    private fun launch(): MainActivity = Dart.launch().also { controller = it }.get()

    /** A launched app whose bridge reached Ready through the Shizuku server stand-in. */
    private fun ready(): MainActivity {
        server = ShizukuServer.install(app).apply { granted = true }
        val activity = launch()
        assertEquals(true, (Dart.call(activity, GRAPHICS, "connect").value as Map<*, *>)["ready"])
        return activity
    }

    /**
     * Runs up to 500 rounds of a 10 ms sleep plus Dart.idle, about five seconds, so the main
     * looper can deliver a reply posted from background work. A reply that never arrives is
     * returned as is and fails the caller's assertion.
     */
    private fun await(reply: Dart.Reply): Dart.Reply {
        for (i in 0 until 500) {
            if (reply.count > 0) break
            Thread.sleep(10)
            Dart.idle()
        }
        return reply
    }

    /**
     * The graphics channel names the method applyConfig and any other channel uses applyGraphics;
     * both take the package name under packageName.
     */
    private fun apply(activity: MainActivity, channel: String, game: String) =
        await(Dart.call(activity, channel, if (channel == GRAPHICS) "applyConfig" else "applyGraphics", "packageName", game))

    /**
     * UserCustom.ini and names ending in CJZC.ini go under PUBG_DIR, everything else under
     * UAM_DIR. Without content nothing is written, so file("EnjoyCJZC.ini") only creates the
     * parent and returns the path.
     */
    private fun file(name: String, content: ByteArray? = null) = File(if (name.endsWith("CJZC.ini") || name == "UserCustom.ini") PUBG_DIR else UAM_DIR, name).also {
        it.parentFile!!.mkdirs()
        if (content != null) it.writeBytes(content)
    }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun applied(game: String) = mapOf("applied" to true, "packageName" to game)

    @Test
    fun peaceEliteProfileIsPatchedAndBackedUpOnce() {
        val activity = ready()
        val user = file("UserCustom.ini", USER_CUSTOM)
        assertEquals(applied(PUBG), apply(activity, GRAPHICS, PUBG).value)
        assertTrue(GraphicsConfig.hasAllCVarLines(user.readBytes()))
        val manager = ShizukuManager(app, StatusHolder(emptyList()))
        manager.service = server.userServices[PrivilegedService::class.java.name] as IPrivilegedService
        // The check goes through a ShizukuManager bound to the very service instance the server
        // registered; hasRequiredEntries suspends, hence runBlocking.
        assertTrue(runBlocking { ProfileConfigWriter(manager, ConfigStore(app)).hasRequiredEntries() })

        // The second apply, over the other channel, meets the already patched file. The backup
        // still holds the original bytes, so an existing backup is kept rather than overwritten.
        assertEquals(applied(PUBG), apply(activity, SHIZUKU, PUBG).value)
        assertEquals(b64(USER_CUSTOM), prefs.getString("peace_elite.user_custom_backup", null))
        // This test creates no persistent-capabilities file, and the backup records the
        // "__absent__" marker for it.
        assertEquals("__absent__", prefs.getString("peace_elite.persistent_capabilities_backup", null))
    }

    @Test
    fun arenaBreakoutFilesAreRewrittenEncryptedAndBackedUpOnce() {
        val activity = ready()
        val originals = listOf(ENGINE, SETTINGS, DEFINE).map { GameConfigCrypt.encrypt(it.toByteArray()) }
        val files = NAMES.zip(originals).map { (name, bytes) -> file(name, bytes) }
        // Applying through both channels and then finding the backups equal to the originals shows
        // that the second run left the first run's backups in place.
        assertEquals(applied(UAM), apply(activity, SHIZUKU, UAM).value)
        assertEquals(applied(UAM), apply(activity, GRAPHICS, UAM).value)
        assertTrue(GameConfigCrypt.hasAllDefaults(files[0].readBytes()))
        assertTrue(GameConfigCrypt.hasLevelOverrides(files[1].readBytes()))
        assertTrue(GameConfigCrypt.hasGraphicSettingsOverrides(files[2].readBytes()))
        val keys = listOf("engine_backup", "game_user_settings_backup", "user_define_backup")
        assertEquals(originals.map { b64(it) }, keys.map { prefs.getString("arena_breakout.$it", null) })
    }

    @Test
    fun failedWriteRestoresTheFilesReadAndKeepsItsCode() {
        val activity = ready()
        val user = file("UserCustom.ini", USER_CUSTOM)
        // A directory at the path where EnjoyCJZC.ini is written makes that write fail after
        // UserCustom.ini has been read; the test expects UserCustom.ini put back byte for byte.
        file("EnjoyCJZC.ini").mkdir() // a directory where the file is written
        val failed = apply(activity, GRAPHICS, PUBG)
        assertEquals("apply_failed", failed.code)
        // The failure's details carry the integer 1 here and 22 for the decrypt failure below; the
        // test pins both values.
        assertEquals(1, failed.details)
        assertArrayEquals(USER_CUSTOM, user.readBytes())

        // Arena Breakout files stored unencrypted don't decrypt: nothing is written
        val engine = file("Engine.ini", ENGINE.toByteArray())
        file("GameUserSettings.ini", GameConfigCrypt.encrypt(SETTINGS.toByteArray()))
        file("UserDefineConfig.ini", GameConfigCrypt.encrypt(DEFINE.toByteArray()))
        // Engine.ini is plain while its two siblings are validly encrypted, so the run fails on
        // Engine.ini alone, and its text must stay exactly as written.
        val undecryptable = apply(activity, SHIZUKU, UAM)
        assertEquals(22, undecryptable.details)
        assertFalse(undecryptable.message.isNullOrBlank())
        assertEquals(ENGINE, engine.readText())
    }

    @Test
    fun applyIsRefusedWhenNotReadyForAnUnknownGameAndWhileOneRuns() {
        // No ShizukuServer is installed before this launch, so both channels refuse with
        // not_ready.
        val notReady = launch()
        assertEquals("not_ready", apply(notReady, GRAPHICS, PUBG).code)
        assertEquals("not_ready", apply(notReady, SHIZUKU, UAM).code)
        controller!!.pause().stop().destroy()

        val activity = ready()
        assertEquals("invalid_game", apply(activity, GRAPHICS, "com.example.game").code)
        file("UserCustom.ini", USER_CUSTOM)
        val first = Dart.Reply()
        // invokeMethod is issued without awaiting it, so the first apply is still running when the
        // second call arrives.
        Dart.dart(activity).invokeMethod(GRAPHICS, "applyConfig", mapOf("packageName" to PUBG), first)
        // The refusal comes from the other channel, so the busy state is shared by both apply
        // paths.
        assertEquals("busy", Dart.call(activity, SHIZUKU, "applyGraphics", "packageName", PUBG).code)
        assertEquals(applied(PUBG), await(first).value)
    }

    private companion object {
        const val GRAPHICS = "jqhzjsq/game_graphics"
        const val SHIZUKU = "jqhzjsq/shizuku"
        const val PUBG = "com.tencent.tmgp.pubgmhd"
        const val UAM = "com.tencent.mf.uam"
        const val DATA = "/storage/emulated/0/Android/data/"
        const val PUBG_DIR = "$DATA$PUBG/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android"
        const val UAM_DIR = "$DATA$UAM/files/UE4Game/UAGame/UAGame/Saved/Config/Android"
        val NAMES = listOf("Engine.ini", "GameUserSettings.ini", "UserDefineConfig.ini")
        /**
         * Holds both sections the profile patch requires, each with one CVar line.
         */
        val USER_CUSTOM = "[UserCustom DeviceProfile]\n+CVars=r.MobileHDR=0\n\n[BackUp DeviceProfile]\n+CVars=r.MobileHDR=0\n".toByteArray()
        const val ENGINE = "[Core.System]\nPaths=../../../Engine/Content\n\n[ConsoleVariables]\nr.MaxAnisotropy=2\n"
        const val SETTINGS = "[CustomGameSetting]\nGraphicsQualityLevel=2\n"
        const val DEFINE = "[UserSettings]\nSensitivity=1.0\n"
    }
}
