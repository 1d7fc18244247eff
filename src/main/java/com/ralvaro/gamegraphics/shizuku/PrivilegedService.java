package com.ralvaro.gamegraphics.shizuku;

import android.system.ErrnoException;
import android.system.Os;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import config.ConfigFileEntry;
import security.PathGuard;

/**
 * 在 Shizuku 进程中执行白名单内的 am 命令，并读写、替换和恢复固定的游戏配置文件。
 */
public final class PrivilegedService extends IPrivilegedService.Stub {
    private static final String PUBG_PACKAGE = "com.tencent.tmgp.pubgmhd";
    private static final String UAGAME_PACKAGE = "com.tencent.mf.uam";
    private static final String PUBG_CONFIG_DIRECTORY =
            "/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/" +
            "ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android";
    private static final String PUBG_USER_CUSTOM_PATH = PUBG_CONFIG_DIRECTORY + "/UserCustom.ini";
    private static final String PUBG_ENJOY_REPLACEMENT_PATH = PUBG_CONFIG_DIRECTORY + "/EnjoyCJZC.ini";
    private static final String ARENA_CONFIG_DIRECTORY =
            "/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/" +
            "UAGame/UAGame/Saved/Config";
    private static final String ARENA_ORIGINAL_DIRECTORY =
            "/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/" +
            "UAGame/UAGame/Saved/Config.szksdk-original";
    private static final String ARENA_STAGING_DIRECTORY =
            "/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/" +
            "UAGame/UAGame/Saved/Config.szksdk-staging";
    /**
     * Cap of 262144 bytes (256 KiB) on reads and on decoded writes. It keeps the int cast when
     * reading from overflowing and bounds the Base64 reply.
     */
    private static final int MAX_FILE_BYTES = 262144;

    public PrivilegedService() {
    }

    /**
     * 只执行两个游戏的 force-stop 命令，返回退出码和合并后的输出。
     */
    @Override
    public String[] execute(String[] command) {
        // Only these two exact three-element arrays pass. ProcessBuilder runs them without a
        // shell, so no argument is expanded or split.
        if (!isAllowedCommand(command)) {
            return errorResult(
                    "126",
                    "命令未通过安全校验"
            );
        }

        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            // Merging stderr into stdout means only one pipe has to be drained. A full, unread
            // stderr pipe could otherwise block the child while this thread waits on stdout.
            builder.redirectErrorStream(true);
            process = builder.start();

            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (output.length() > 0) {
                        output.append('\n');
                    }
                    output.append(line);
                }
            }

            // The loop above ends only at end of stream. waitFor then lets exitValue read a
            // finished process instead of throwing.
            process.waitFor();
            return new String[] {
                    String.valueOf(process.exitValue()),
                    output.toString()
            };
        } catch (Exception exception) {
            return errorResult("1", exception.getClass().getSimpleName() + ": " + exception.getMessage());
        } finally {
            if (process != null) {
                // The child is destroyed even when reading or waiting throws. After a normal exit
                // this does not change the exit code already returned.
                process.destroy();
            }
        }
    }

    @Override
    public String[] readFile(String path) {
        if (!PathGuard.isAllowedPath(path)) {
            return errorResult(
                    "126",
                    "文件路径未通过安全校验"
            );
        }

        File file = new File(path);
        if (!file.isFile()) {
            return errorResult(
                    "2",
                    "找不到游戏配置，请先启动一次游戏"
            );
        }
        if (!file.canRead()) {
            return errorResult(
                    "13",
                    "当前 Shizuku 身份无权读取游戏配置"
            );
        }
        // This is checked before allocating, so the (int) cast below cannot overflow and the
        // buffer never exceeds 256 KiB.
        if (file.length() > MAX_FILE_BYTES) {
            return errorResult(
                    "27",
                    "游戏配置文件过大"
            );
        }

        try (FileInputStream input = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            // read may return fewer bytes than asked, so keep reading until the buffer is full or
            // the stream ends. A file that shrinks after length() leaves offset short and gives
            // code 5.
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            if (offset != bytes.length) {
                return errorResult(
                        "5",
                        "游戏配置读取不完整"
                );
            }

            return new String[] {
                    "0",
                    Base64.encodeToString(bytes, Base64.NO_WRAP)
            };
        } catch (Exception exception) {
            return errorResult(exception);
        }
    }

    @Override
    public String[] writeFile(String path, String base64Content) {
        if (!PathGuard.isAllowedPath(path)) {
            return errorResult(
                    "126",
                    "文件路径未通过安全校验"
            );
        }

        byte[] bytes;
        try {
            // Input that is not Base64 throws and is returned as code 1 before any file is opened.
            bytes = Base64.decode(base64Content, Base64.DEFAULT);
        } catch (Exception exception) {
            return errorResult(exception);
        }
        if (bytes.length > MAX_FILE_BYTES) {
            return errorResult(
                    "27",
                    "游戏配置文件过大"
            );
        }

        File file = new File(path);
        File parent = file.getParentFile();
        // Files are never created in a missing directory; the game has to have made it.
        if (parent == null || !parent.isDirectory()) {
            return errorResult(
                    "2",
                    "找不到游戏配置目录，请先启动一次游戏"
            );
        }

        // false truncates any existing content. sync forces the bytes to storage before success is
        // reported.
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
            return new String[] { "0", "" };
        } catch (Exception exception) {
            return errorResult(exception);
        }
    }

    @Override
    public String[] deleteFile(String path) {
        // 只允许删除规范路径与 EnjoyCJZC.ini 完全一致的文件
        boolean allowed = false;
        // The exact string must match first. The canonical check then rejects a path that resolves
        // somewhere else, for example through a symlink. An IOException leaves allowed false.
        if (PUBG_ENJOY_REPLACEMENT_PATH.equals(path)) {
            try {
                allowed = PUBG_ENJOY_REPLACEMENT_PATH.equals(new File(path).getCanonicalPath());
            } catch (IOException ignored) {
            }
        }
        if (!allowed) {
            return errorResult(
                    "126",
                    "文件路径未通过删除安全校验"
            );
        }

        try {
            File file = new File(path);
            // A file that is already absent counts as success.
            if (file.exists() && !file.delete()) {
                return errorResult("1", "无法删除持久画质能力配置");
            }
            return new String[] { "0", "" };
        } catch (Exception exception) {
            return errorResult(exception);
        }
    }

    /**
     * 先写入临时文件，再备份原配置，最后用临时文件替换配置；任一步失败都会尝试恢复原配置。
     */
    @Override
    public String[] installPeaceEliteReplacement(
            String userCustomIniBase64,
            String enjoyReplacementBase64
    ) {
        try {
            // Both payloads are decoded and size-checked before any file is touched. A bad input
            // throws into the catch below.
            ConfigFileEntry[] configEntries = new ConfigFileEntry[] {
                    new ConfigFileEntry(
                            new File(PUBG_USER_CUSTOM_PATH),
                            decodeConfig(userCustomIniBase64)
                    ),
                    new ConfigFileEntry(
                            new File(PUBG_ENJOY_REPLACEMENT_PATH),
                            decodeConfig(enjoyReplacementBase64)
                    )
            };

            for (ConfigFileEntry entry : configEntries) {
                File sourceDirectory = entry.source.getParentFile();
                if (sourceDirectory == null ||
                        !sourceDirectory.isDirectory() ||
                        !sourceDirectory.canWrite()) {
                    return errorResult(
                            "13",
                            "Shizuku 无法写入和平精英配置目录"
                    );
                }
                writeBytesSync(entry.temp, entry.replacementBytes);
            }
            // Every temp file is written before any backup, so a write failure leaves the live
            // configs in place.
            for (ConfigFileEntry entry : configEntries) {
                backupConfig(entry);
            }
            for (ConfigFileEntry entry : configEntries) {
                File source = entry.source;
                // The target is cleared so the rename has no existing file in its way.
                deleteFileOrThrow(source);
                if (!entry.temp.renameTo(source)) {
                    throw new IllegalStateException("无法启用 " + source.getName());
                }
            }

            // errorResult with "0" doubles as the success result.
            return errorResult("0", "");
        } catch (Exception exception) {
            // Rollback relies on the backups and missing-markers written by backupConfig.
            restoreConfigFiles();
            return errorResult(exception);
        }
    }

    @Override
    public String[] restorePeaceEliteOriginal() {
        try {
            // false means no entry had a backup or marker, or a backup could not be renamed back.
            if (!restoreConfigFiles()) {
                return errorResult(
                        "2",
                        "没有可恢复的和平精英原配置"
                );
            }
            return errorResult("0", "");
        } catch (Exception exception) {
            return errorResult(exception);
        }
    }

    /**
     * 在临时目录中准备替代配置，把原 Config 目录移到备份位置后启用临时目录；
     * 原目录已被移动或删除后失败时，会用备份目录恢复。
     */
    @Override
    public String[] installArenaBreakoutReplacement(
            String engineIniBase64,
            String gameUserSettingsBase64,
            String userDefineConfigBase64
    ) {
        File liveDirectory = new File(ARENA_CONFIG_DIRECTORY);
        File originalDirectory = new File(ARENA_ORIGINAL_DIRECTORY);
        File stagingDirectory = new File(ARENA_STAGING_DIRECTORY);
        // Sampled before any change. When true, an earlier install's backup is kept and the
        // current live directory is discarded instead of being backed up.
        boolean originalExists = originalDirectory.isDirectory();
        boolean liveMoved = false;

        try {
            LinkedHashMap<String, byte[]> replacementFiles = new LinkedHashMap<>();
            replacementFiles.put("Engine.ini", decodeConfig(engineIniBase64));
            replacementFiles.put("GameUserSettings.ini", decodeConfig(gameUserSettingsBase64));
            replacementFiles.put("UserDefineConfig.ini", decodeConfig(userDefineConfigBase64));

            // Clears leftovers from an earlier failed run. mkdirs returns false if the directory
            // already exists.
            deleteRecursively(stagingDirectory);
            File stagingAndroidDirectory = new File(stagingDirectory, "Android");
            if (!stagingAndroidDirectory.mkdirs()) {
                throw new IllegalStateException("无法创建暗区突围临时配置目录");
            }
            for (Map.Entry<String, byte[]> entry : replacementFiles.entrySet()) {
                writeBytesSync(
                        new File(stagingAndroidDirectory, entry.getKey()),
                        entry.getValue()
                );
            }

            if (!originalExists) {
                if (!liveDirectory.isDirectory()) {
                    // Early returns skip the catch, so staging is removed here by hand.
                    deleteRecursively(stagingDirectory);
                    return errorResult(
                            "2",
                            "找不到暗区突围配置目录，请先启动一次游戏"
                    );
                }
                if (!liveDirectory.renameTo(originalDirectory)) {
                    deleteRecursively(stagingDirectory);
                    return errorResult(
                            "13",
                            "Shizuku 无法备份暗区突围原配置目录"
                    );
                }
                liveMoved = true;
            } else {
                // Set before deleting, so a failure partway through the delete still restores from
                // the backup.
                liveMoved = true;
                deleteRecursively(liveDirectory);
            }

            if (!stagingDirectory.renameTo(liveDirectory)) {
                throw new IllegalStateException("无法启用暗区突围替代配置目录");
            }

            return errorResult("0", "");
        } catch (Exception exception) {
            // Best-effort rollback; the result of renameTo is not checked.
            deleteRecursively(stagingDirectory);
            if (liveMoved) {
                deleteRecursively(liveDirectory);
                if (originalDirectory.isDirectory()) {
                    originalDirectory.renameTo(liveDirectory);
                }
            }
            return errorResult(exception);
        }
    }

    @Override
    public String[] restoreArenaBreakoutOriginal() {
        File liveDirectory = new File(ARENA_CONFIG_DIRECTORY);
        File originalDirectory = new File(ARENA_ORIGINAL_DIRECTORY);
        File stagingDirectory = new File(ARENA_STAGING_DIRECTORY);

        if (!originalDirectory.isDirectory()) {
            return errorResult(
                    "2",
                    "没有可恢复的暗区突围原配置目录"
            );
        }

        try {
            deleteRecursively(stagingDirectory);
            // The live directory is replaced by the backup. After success no backup remains, so a
            // second restore returns 2.
            deleteRecursively(liveDirectory);
            if (!originalDirectory.renameTo(liveDirectory)) {
                return errorResult("1", "暗区突围原配置目录恢复失败");
            }
            return errorResult("0", "");
        } catch (Exception exception) {
            return errorResult(exception);
        }
    }

    @Override
    public void destroy() {
        // Ends the whole process hosting this service.
        System.exit(0);
    }

    /** 首次替换前把现有配置移到备份位置；配置不存在时创建缺失标记。 */
    public static void backupConfig(ConfigFileEntry entry) throws IOException {
        File backupFile = entry.backup;
        File installedMarker = entry.installedMarker;
        // An existing backup or marker means an earlier install already captured the original.
        // Returning keeps that original from being overwritten by a replacement.
        if (backupFile.exists() || installedMarker.exists()) {
            return;
        }

        File sourceFile = entry.source;
        if (sourceFile.exists()) {
            try {
                // Os.rename is used so a failure carries an errno, which File.renameTo does not
                // give.
                Os.rename(sourceFile.getAbsolutePath(), backupFile.getAbsolutePath());
            } catch (ErrnoException exception) {
                File sourceDirectory = sourceFile.getParentFile();
                String detailMessage = exception.getMessage();
                String diagnostic = "无法备份 " + sourceFile.getName() +
                        ": " + (detailMessage != null ? detailMessage : "rename failed") +
                        "（errno=" + exception.errno +
                        ", uid=" + Os.getuid() +
                        ", sourceExists=" + sourceFile.exists() +
                        ", sourceReadable=" + sourceFile.canRead() +
                        ", parentDirectory=" + (sourceDirectory != null && sourceDirectory.isDirectory()) +
                        ", parentWritable=" + (sourceDirectory != null && sourceDirectory.canWrite()) +
                        ", backupExists=" + backupFile.exists() +
                        ", source=" + sourceFile.getAbsolutePath() +
                        ", backup=" + backupFile.getAbsolutePath() +
                        "）";
                throw new IllegalStateException(diagnostic, exception);
            }
            return;
        }

        // The marker records that the file was absent, so restore deletes the installed copy
        // instead of leaving it.
        if (!installedMarker.createNewFile()) {
            throw new IllegalStateException("无法记录缺失配置 " + sourceFile.getName());
        }
    }

    /** 删除临时文件，并按备份或缺失标记把和平精英配置恢复原状；有任一项被恢复时返回 true。 */
    public static boolean restoreConfigFiles() {
        // The replacement bytes are null; these entries are used only for their derived paths.
        ConfigFileEntry[] configEntries = new ConfigFileEntry[] {
                new ConfigFileEntry(
                        new File(PUBG_USER_CUSTOM_PATH),
                        null
                ),
                new ConfigFileEntry(
                        new File(PUBG_ENJOY_REPLACEMENT_PATH),
                        null
                )
        };
        boolean restoredAny = false;

        for (ConfigFileEntry entry : configEntries) {
            // A leftover temp file is removed even for entries with nothing to restore.
            deleteFileOrThrow(entry.temp);

            File backupFile = entry.backup;
            File installedMarker = entry.installedMarker;
            boolean hasBackup = backupFile.exists();
            boolean hasInstalledMarker = installedMarker.exists();
            if (!hasBackup && !hasInstalledMarker) {
                continue;
            }

            File sourceFile = entry.source;
            // If only a marker exists, the file stays deleted, which matches its original absence.
            deleteFileOrThrow(sourceFile);
            if (backupFile.exists() && !backupFile.renameTo(sourceFile)) {
                // Stops mid-loop. Earlier entries are already restored and later ones are left
                // untouched.
                return false;
            }
            // The marker is cleared only after restoring, so the next install captures the state
            // afresh.
            deleteFileOrThrow(installedMarker);
            restoredAny = true;
        }

        return restoredAny;
    }

    public static void writeBytesSync(File file, byte[] bytes) throws IOException {
        // Deleting first means the data always goes into a newly created file.
        deleteFileOrThrow(file);
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        }
    }

    public static byte[] decodeConfig(String base64Content) {
        // DEFAULT also accepts line breaks, so NO_WRAP and wrapped input both decode. An oversize
        // result throws before anything is written.
        byte[] bytes = Base64.decode(base64Content, Base64.DEFAULT);
        if (bytes.length > MAX_FILE_BYTES) {
            throw new IllegalArgumentException("游戏配置文件过大");
        }
        return bytes;
    }

    public static void deleteRecursively(File file) {
        if (!file.exists()) {
            return;
        }

        // listFiles returns null for a plain file or when the directory cannot be listed. Only the
        // node itself is then deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else {
                    deleteFileOrThrow(child);
                }
            }
        }
        deleteFileOrThrow(file);
    }

    /**
     * A missing file is not an error; only a failed delete throws.
     */
    public static void deleteFileOrThrow(File file) {
        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("无法删除 " + file.getName());
        }
    }

    private static boolean isAllowedCommand(String[] command) {
        return command != null && (
                Arrays.equals(
                        command,
                        new String[] { "am", "force-stop", PUBG_PACKAGE }
                ) ||
                        Arrays.equals(
                                command,
                                new String[] { "am", "force-stop", UAGAME_PACKAGE }
                        )
        );
    }

    /**
     * Gives ["1", "SimpleName: message"], for example ["1", "IOException: EACCES"], or just the
     * class name when the message is null.
     */
    public static String[] errorResult(Exception exception) {
        return errorResult("1", exception);
    }

    private static String[] errorResult(String exitCode, Exception exception) {
        String message = exception.getMessage();
        String output = exception.getClass().getSimpleName() +
                (message == null ? "" : ": " + message);
        return errorResult(exitCode, output);
    }

    /**
     * Every result is a two-element array [exit code, output], where "0" means success.
     */
    private static String[] errorResult(String exitCode, String output) {
        return new String[] { exitCode, output };
    }
}
