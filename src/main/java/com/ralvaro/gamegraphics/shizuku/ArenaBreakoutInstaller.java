package com.ralvaro.gamegraphics.shizuku;

import android.util.Base64;

import kotlin.jvm.functions.Function1;

/**
 * 把暗区突围的三个配置文件编码为 Base64，交给特权服务安装
 */
public final class ArenaBreakoutInstaller implements Function1 {
    public final byte[] engineIni;
    public final byte[] gameUserSettings;
    public final byte[] userDefineConfig;

    public ArenaBreakoutInstaller(byte[] engineIni, byte[] gameUserSettings, byte[] userDefineConfig) {
        this.engineIni = engineIni;
        this.gameUserSettings = gameUserSettings;
        this.userDefineConfig = userDefineConfig;
    }

    @Override
    public Object invoke(Object obj) {
        // obj must be an IPrivilegedService, or the cast throws ClassCastException.
        IPrivilegedService currentService = (IPrivilegedService) obj;

        // NO_WRAP gives single-line strings; the service decodes with DEFAULT, which accepts them.
        int flags = Base64.NO_WRAP;
        return currentService.installArenaBreakoutReplacement(
                Base64.encodeToString(engineIni, flags),
                Base64.encodeToString(gameUserSettings, flags),
                Base64.encodeToString(userDefineConfig, flags));
    }
}
