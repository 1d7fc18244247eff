/*
 * Applies a graphics profile to two game config files through the Shizuku-backed manager, then
 * checks the result. writeCustomConfig stops the game and reads both files. It stores Base64
 * backups in preferences once, writes the patched UserCustom.ini, then writes EnjoyCJZC.ini built
 * from those bytes, and verifies by rereading. hasRequiredEntries is the shared check used after
 * each write path. If the first read returns exit code 13, writeNonRootConfig builds the profile
 * from a skeleton and hands both buffers to the manager's service call instead. Each failure after
 * a write tries to put the earlier content back and reports whether that worked.
 */
package app.config

import android.util.Base64
import app.bridge.ConfigStore
import app.util.ByteArrayBuilder
import command.CommandResult
import com.ralvaro.gamegraphics.shizuku.deleteConfigFile
import com.ralvaro.gamegraphics.shizuku.execute
import com.ralvaro.gamegraphics.shizuku.RestorePeaceEliteAction
import com.ralvaro.gamegraphics.shizuku.ShizukuManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProfileConfigWriter(
    private val manager: ShizukuManager,
    private val store: ConfigStore
) {
    /**
     * Returns false on a read failure or when either section is empty or absent; extra lines in
     * the sections are ignored, and only exact trimmed matches count.
     */
    suspend fun hasRequiredEntries(): Boolean {
        val profile = manager.readFile("/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/EnjoyCJZC.ini")
        if (!profile.isSuccess) return false

        val content = profile.content!!.toString(Charsets.UTF_8)
        // The FansSwitcher section runs up to the [FansCustom] header, or to the end of the file
        // if that header is absent. For example, "[FansSwitcher]\na=1\n[FansCustom]\nb=2" gives
        // "\na=1\n" here and "\nb=2" for the custom section.
        val switcherSection = content
            .substringAfter("[FansSwitcher]", "")
            .substringBefore("[FansCustom]")
        val customSection = content.substringAfter("[FansCustom]", "")
        if (switcherSection.isEmpty() || customSection.isEmpty()) return false

        val cVarLines = GraphicsConfig.FANS_CVAR_LINES
        val customLines = GraphicsConfig.FANS_CUSTOM_LINES
        // Every required line must appear (trimmed) somewhere in its section
        return cVarLines.all { required -> switcherSection.lines().any { it.trim() == required } } &&
            customLines.all { required -> customSection.lines().any { it.trim() == required } }
    }

    /**
     * The game is force-stopped first so that it is not running while the files change. UserCustom
     * is written before EnjoyCJZC because EnjoyCJZC is built from the patched UserCustom bytes.
     * The result is CommandResult(0, "") only when verification passes.
     */
    suspend fun writeCustomConfig(): CommandResult {
        val closeResult = withContext(Dispatchers.IO) {
            manager.execute(listOf("am", "force-stop", "com.tencent.tmgp.pubgmhd"))
        }
        if (!closeResult.isSuccess) return closeResult

        val existingProfile = manager.readFile("/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/UserCustom.ini")
        // Exit code 13 from this read switches to writeNonRootConfig. Any other failure returns
        // the read's code and output unchanged, before anything is written.
        if (existingProfile.exitCode == 13) return writeNonRootConfig()
        if (!existingProfile.isSuccess) return CommandResult(existingProfile.exitCode, existingProfile.output)
        val originalUserConfig = existingProfile.content!!

        // Exit code 2 is taken as no prior EnjoyCJZC content (null), which later makes the
        // rollback delete the file instead of rewriting it. Any other failure aborts before
        // writing.
        val originalEnjoyConfig = manager.readFile("/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/EnjoyCJZC.ini").let { result ->
            when {
                result.isSuccess -> result.content!!
                result.exitCode == 2 -> null
                else -> return CommandResult(result.exitCode, result.output)
            }
        }

        // Back up the originals only once, so later runs keep the first untouched copies
        val prefs = store.prefs
        if (!prefs.contains("peace_elite.user_custom_backup")) {
            prefs.edit().putString(
                "peace_elite.user_custom_backup",
                Base64.encodeToString(originalUserConfig, Base64.NO_WRAP)
            ).apply()
        }
        // The "__absent__" marker records that there was no EnjoyCJZC content to back up.
        if (!prefs.contains("peace_elite.persistent_capabilities_backup")) {
            prefs.edit().putString(
                "peace_elite.persistent_capabilities_backup",
                originalEnjoyConfig?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: "__absent__"
            ).apply()
        }
        // If patchProfile throws, nothing has been written yet, so the method returns exit code 22
        // with the exception message or a fixed fallback text.
        val preparedUserConfig = runCatching {
            GraphicsConfig.patchProfile(originalUserConfig)
        }.getOrElse { error ->
            return CommandResult(22, error.message ?: "游戏配置格式异常")
        }

        val userConfigResult = manager.writeFile("/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/UserCustom.ini", preparedUserConfig)
        if (!userConfigResult.isSuccess) return userConfigResult

        val enjoyConfig = GraphicsConfig.buildConfig(preparedUserConfig)
        val enjoyConfigResult = manager.writeFile("/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/EnjoyCJZC.ini", enjoyConfig)
        // Only UserCustom is restored here, because EnjoyCJZC is the write that failed. The
        // original error text is kept unless it is blank.
        if (!enjoyConfigResult.isSuccess) {
            val restoreResult = manager.writeFile("/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/UserCustom.ini", originalUserConfig)
            val outputMessage = if (restoreResult.isSuccess) {
                enjoyConfigResult.output.ifBlank { "持久画质能力配置写入失败，已恢复原配置" }
            } else {
                "持久画质能力配置写入失败且自动恢复失败，原配置备份仍保留"
            }
            return CommandResult(enjoyConfigResult.exitCode, outputMessage)
        }

        // Verification rereads UserCustom, and hasRequiredEntries rereads EnjoyCJZC, so both files
        // are checked as stored on disk rather than as built in memory.
        val verified = manager.readFile("/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/UserCustom.ini")
        if (verified.isSuccess &&
            GraphicsConfig.hasAllCVarLines(verified.content!!) &&
            hasRequiredEntries()
        ) {
            return CommandResult(0, "")
        }

        // Both files are rolled back, and the preference backups stay in place, which is what the
        // failure message refers to when rollback fails.
        val restoreUserResult = manager.writeFile("/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/UserCustom.ini", originalUserConfig)
        val restoreEnjoyResult = if (originalEnjoyConfig == null) {
            withContext(Dispatchers.IO) { manager.deleteConfigFile() }
        } else {
            manager.writeFile("/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/EnjoyCJZC.ini", originalEnjoyConfig)
        }
        val outputMessage = if (
            restoreUserResult.isSuccess &&
            restoreEnjoyResult.isSuccess
        ) {
            "写入后校验失败，已自动恢复写入前的配置"
        } else {
            "写入后校验失败且自动恢复失败，原配置备份仍保留"
        }
        return CommandResult(1, outputMessage)
    }

    /**
     * Starts from a skeleton holding only the two DeviceProfile headers instead of reading the
     * existing file, so no preference backups are taken on this path. An exception from
     * patchProfile is not caught here and reaches the caller.
     */
    private suspend fun writeNonRootConfig(): CommandResult {
        val formatted = "[UserCustom DeviceProfile]\n[BackUp DeviceProfile]\n".toByteArray(Charsets.UTF_8)
        val userConfig = GraphicsConfig.patchProfile(formatted)
        val writeResult = manager.runWithService(
            ByteArrayBuilder(
                userConfig,
                1,
                GraphicsConfig.buildConfig(userConfig)
            )
        )
        if (!writeResult.isSuccess) return writeResult

        val verified = manager.readFile("/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/UserCustom.ini")
        if (verified.isSuccess &&
            GraphicsConfig.hasAllCVarLines(verified.content!!) &&
            hasRequiredEntries()
        ) {
            return CommandResult(0, "")
        }

        // Rollback goes through RestorePeaceEliteAction via the service rather than through the
        // preference backups. Either way the method returns exit code 1.
        val restoreResult = manager.runWithService(RestorePeaceEliteAction.instance)
        val outputMessage = if (restoreResult.isSuccess) {
            "非 root 配置写入后校验失败，已恢复和平精英原配置"
        } else {
            "非 root 配置写入后校验失败，且原配置自动恢复失败"
        }
        return CommandResult(1, outputMessage)
    }
}
