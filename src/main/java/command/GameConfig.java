package command;

/**
 * The supported games, each with its package name.
 */
public enum GameConfig {
    PEACE_ELITE("com.tencent.tmgp.pubgmhd"),
    ARENA_BREAKOUT("com.tencent.mf.uam");

    public final String packageName;

    GameConfig(String packageName) {
        this.packageName = packageName;
    }
}
