/*
 * Applies graphics overrides to three config files in the game's external data directory, backing
 * them up first and undoing the writes when a later step fails. applyConfig force-stops the game
 * package, reads all three files, saves a Base64 copy of each into the store's preferences,
 * transforms the bytes with GameConfigCrypt, writes them back and re-reads them to verify. Write
 * and verification failures restore the bytes that were read, through writeConfigs or
 * buildRollbackResult. When the engine read returns code 13, control passes to writeNonRootConfig,
 * which builds configs from header-only sections, hands them to a service action and restores
 * through RestoreArenaBreakoutAction if verification fails.
 */
package app.config

import app.bridge.ConfigStore
import android.util.Base64
import com.ralvaro.gamegraphics.shizuku.ArenaBreakoutInstaller
import com.ralvaro.gamegraphics.shizuku.RestoreArenaBreakoutAction
import com.ralvaro.gamegraphics.shizuku.ShizukuManager
import com.ralvaro.gamegraphics.shizuku.execute
import command.CommandResult
import command.FileReadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the three game config files through the Shizuku manager and restores them with the
 * same calls after a failed apply.
 */
class GraphicsConfigWriter(
    val manager: ShizukuManager,
    val store: ConfigStore
) {
    /**
     * All three writes are attempted in a fixed order even after one fails, and the result is true
     * only if every write succeeded, so a false return can still mean some files were rewritten.
     */
    suspend fun writeConfigs(engine: ByteArray, userSettings: ByteArray, graphics: ByteArray): Boolean {
        val engineResult = manager.writeFile("/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/UAGame/UAGame/Saved/Config/Android/Engine.ini", engine)
        val userResult = manager.writeFile("/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/UAGame/UAGame/Saved/Config/Android/GameUserSettings.ini", userSettings)
        val graphicsResult = manager.writeFile("/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/UAGame/UAGame/Saved/Config/Android/UserDefineConfig.ini", graphics)
        return engineResult.isSuccess && userResult.isSuccess && graphicsResult.isSuccess
    }

    /**
     * Returns exit code 0 with empty output only after all three files are written and pass
     * verification; earlier failures return the failing step's code and output, or code 1 or 22
     * for the cases below.
     */
    suspend fun applyConfig(): CommandResult {
        val forceStopCommand = listOf("am", "force-stop", "com.tencent.mf.uam")
        // The force-stop runs on the IO dispatcher; if it fails, its result is returned unchanged
        // and no file is read or written.
        withContext(Dispatchers.IO) { manager.execute(forceStopCommand) }
            .takeIf { result -> !result.isSuccess }
            ?.let { return it }

        val currentEngine: FileReadResult = manager.readFile("/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/UAGame/UAGame/Saved/Config/Android/Engine.ini")
        // Code 13 switches to the non-root write path
        if (currentEngine.exitCode == 13) return writeNonRootConfig()
        // Any other failed read returns that read's code and output before any backup or write
        // happens.
        if (!currentEngine.isSuccess) return CommandResult(currentEngine.exitCode, currentEngine.output)

        val currentUserSettings: FileReadResult = manager.readFile("/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/UAGame/UAGame/Saved/Config/Android/GameUserSettings.ini")
        if (!currentUserSettings.isSuccess) return CommandResult(currentUserSettings.exitCode, currentUserSettings.output)

        val currentGraphics: FileReadResult = manager.readFile("/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/UAGame/UAGame/Saved/Config/Android/UserDefineConfig.ini")
        if (!currentGraphics.isSuccess) return CommandResult(currentGraphics.exitCode, currentGraphics.output)

        // The non-null assertion relies on a successful read carrying content; these in-memory
        // bytes are the rollback source for every later failure in this call.
        val backupEngine = currentEngine.content!!
        val backupUserSettings = currentUserSettings.content!!
        val backupGraphics = currentGraphics.content!!

        val prefs = store.prefs
        // A backup is stored only when its key is absent, so the first run's originals survive
        // later runs; on a second apply over modified files the preferences keep the older copy
        // while rollback here uses the current bytes.
        if (!prefs.contains("arena_breakout.engine_backup")) {
            prefs.edit().putString("arena_breakout.engine_backup", Base64.encodeToString(backupEngine, Base64.NO_WRAP)).apply()
        }
        if (!prefs.contains("arena_breakout.game_user_settings_backup")) {
            prefs.edit().putString("arena_breakout.game_user_settings_backup", Base64.encodeToString(backupUserSettings, Base64.NO_WRAP)).apply()
        }
        if (!prefs.contains("arena_breakout.user_define_backup")) {
            prefs.edit().putString("arena_breakout.user_define_backup", Base64.encodeToString(backupGraphics, Base64.NO_WRAP)).apply()
        }

        // A transform failure returns code 22 with the exception message, or a fixed fallback when
        // the message is null; nothing has been written yet, so no rollback is needed.
        val engineConfig = runCatching { GameConfigCrypt.applyConsoleVariables(backupEngine) }
            .getOrElse { error ->
                return CommandResult(22, error.message ?: "暗区配置格式异常")
            }
        val userSettingsConfig = runCatching { GameConfigCrypt.applyGameSettings(backupUserSettings) }
            .getOrElse { error ->
                return CommandResult(22, error.message ?: "暗区游戏设置格式异常")
            }
        val graphicsConfig = runCatching { GameConfigCrypt.applyGraphicSettings(backupGraphics) }
            .getOrElse { error ->
                return CommandResult(22, error.message ?: "暗区用户配置格式异常")
            }

        // If any write fails, all three files are restored from the backups, including ones not
        // yet written.
        val engineWrite = manager.writeFile("/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/UAGame/UAGame/Saved/Config/Android/Engine.ini", engineConfig)
        if (!engineWrite.isSuccess) {
            return buildRollbackResult("画质配置写入失败", engineWrite, backupEngine, backupUserSettings, backupGraphics)
        }

        val gameUserSettingsWrite = manager.writeFile("/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/UAGame/UAGame/Saved/Config/Android/GameUserSettings.ini", userSettingsConfig)
        if (!gameUserSettingsWrite.isSuccess) {
            return buildRollbackResult("极致/120帧菜单配置写入失败", gameUserSettingsWrite, backupEngine, backupUserSettings, backupGraphics)
        }

        val userDefineWrite = manager.writeFile("/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/UAGame/UAGame/Saved/Config/Android/UserDefineConfig.ini", graphicsConfig)
        if (!userDefineWrite.isSuccess) {
            return buildRollbackResult("极致/120帧用户配置写入失败", userDefineWrite, backupEngine, backupUserSettings, backupGraphics)
        }

        // The && chain short-circuits, so each content!! is evaluated only after its own read has
        // reported success.
        val engineVerify = manager.readFile("/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/UAGame/UAGame/Saved/Config/Android/Engine.ini")
        val gameUserSettingsVerify = manager.readFile("/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/UAGame/UAGame/Saved/Config/Android/GameUserSettings.ini")
        val userDefineVerify = manager.readFile("/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/UAGame/UAGame/Saved/Config/Android/UserDefineConfig.ini")
        if (
            engineVerify.isSuccess && GameConfigCrypt.hasAllDefaults(engineVerify.content!!) &&
            gameUserSettingsVerify.isSuccess && GameConfigCrypt.hasLevelOverrides(gameUserSettingsVerify.content!!) &&
            userDefineVerify.isSuccess && GameConfigCrypt.hasGraphicSettingsOverrides(userDefineVerify.content!!)
        ) {
            return CommandResult(0, "")
        }

        // Verification failed, so the read bytes are written back and code 1 is returned whether
        // or not the restore succeeded; only the message differs.
        val rollback = writeConfigs(backupEngine, backupUserSettings, backupGraphics)
        val message = if (rollback) {
            "写入后校验失败，已自动恢复写入前的三份暗区配置"
        } else {
            "写入后校验失败且自动恢复失败，原配置备份仍保留"
        }
        return CommandResult(1, message)
    }

    /**
     * Does not read the existing files: each config is built from an encrypted header-only section
     * such as "[ConsoleVariables]\n" and passed through the same transform as the normal path. No
     * preference backup is made, and an exception from GameConfigCrypt propagates to the caller
     * instead of becoming code 22.
     */
    suspend fun writeNonRootConfig(): CommandResult {
        val engineConfig = GameConfigCrypt.applyConsoleVariables(
            GameConfigCrypt.encrypt("[ConsoleVariables]\n".toByteArray(Charsets.UTF_8))
        )
        val gameUserSettingsConfig = GameConfigCrypt.applyGameSettings(
            GameConfigCrypt.encrypt("[CustomGameSetting]\n".toByteArray(Charsets.UTF_8))
        )
        val graphicsConfig = GameConfigCrypt.applyGraphicSettings(
            GameConfigCrypt.encrypt("[GraphicSettings]\n".toByteArray(Charsets.UTF_8))
        )

        // The three built configs are handed to the installer action through the manager's
        // service; a failure is returned unchanged and nothing is verified.
        val result = manager.runWithService(
            ArenaBreakoutInstaller(engineConfig, gameUserSettingsConfig, graphicsConfig)
        )
        if (!result.isSuccess) {
            return result
        }

        // Same three checks as applyConfig, applied to the files the installer produced.
        val verifyEngine = manager.readFile("/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/UAGame/UAGame/Saved/Config/Android/Engine.ini")
        val verifyUserSettings = manager.readFile("/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/UAGame/UAGame/Saved/Config/Android/GameUserSettings.ini")
        val verifyGraphics = manager.readFile("/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/UAGame/UAGame/Saved/Config/Android/UserDefineConfig.ini")
        if (
            verifyEngine.isSuccess && GameConfigCrypt.hasAllDefaults(verifyEngine.content!!) &&
            verifyUserSettings.isSuccess && GameConfigCrypt.hasLevelOverrides(verifyUserSettings.content!!) &&
            verifyGraphics.isSuccess && GameConfigCrypt.hasGraphicSettingsOverrides(verifyGraphics.content!!)
        ) {
            return CommandResult(0, "")
        }

        // Restoration goes through RestoreArenaBreakoutAction rather than writeConfigs, since this
        // path holds no read bytes to write back; code 1 is returned either way.
        val rollback = manager.runWithService(RestoreArenaBreakoutAction.instance)
        val message = if (rollback.isSuccess) {
            "非 root 配置写入后校验失败，已恢复暗区突围原配置目录"
        } else {
            "非 root 配置写入后校验失败，且原配置目录自动恢复失败"
        }
        return CommandResult(1, message)
    }

    /**
     * Restores all three files and keeps the failed write's exit code. For example, with exit code
     * 5: blank output and a good restore give the fallback message plus the restored suffix;
     * output "x" and a good restore give "x" plus that suffix; a failed restore gives the fallback
     * plus the failure suffix, and "x" is dropped.
     */
    suspend fun buildRollbackResult(
        fallbackMessage: String,
        result: CommandResult,
        engine: ByteArray,
        userSettings: ByteArray,
        graphics: ByteArray
    ): CommandResult {
        val rollback = writeConfigs(engine, userSettings, graphics)
        val message = if (rollback) result.output.ifBlank { fallbackMessage } else fallbackMessage
        val suffix = if (rollback) {
            "，已自动恢复写入前的三份暗区配置"
        } else {
            " 且自动恢复失败，原配置备份仍保留"
        }
        return CommandResult(result.exitCode, message + suffix)
    }
}
