package security;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The only files the privileged service reads or writes on a caller's request: the game config
 * files that the two config writers use.
 */
public final class PathGuard {
    private static final String PUBG_CONFIG_DIRECTORY =
            "/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/" +
            "ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android";
    private static final String ARENA_CONFIG_DIRECTORY =
            "/storage/emulated/0/Android/data/com.tencent.mf.uam/files/UE4Game/" +
            "UAGame/UAGame/Saved/Config/Android";

    private static final Set<String> ALLOWED_PATHS = new HashSet<>(Arrays.asList(
            PUBG_CONFIG_DIRECTORY + "/UserCustom.ini",
            PUBG_CONFIG_DIRECTORY + "/EnjoyCJZC.ini",
            ARENA_CONFIG_DIRECTORY + "/Engine.ini",
            ARENA_CONFIG_DIRECTORY + "/GameUserSettings.ini",
            ARENA_CONFIG_DIRECTORY + "/UserDefineConfig.ini"
    ));

    private PathGuard() {
    }

    /**
     * True only for one of the allowed paths, given exactly, whose canonical path is the same, so
     * a symlink or ".." that resolves somewhere else is rejected. An IOException rejects too.
     */
    public static boolean isAllowedPath(String path) {
        if (path == null || !ALLOWED_PATHS.contains(path)) {
            return false;
        }
        try {
            return path.equals(new File(path).getCanonicalPath());
        } catch (IOException ignored) {
            return false;
        }
    }
}
