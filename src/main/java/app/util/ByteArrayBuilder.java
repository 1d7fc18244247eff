package app.util;

import android.util.Base64;

import com.ralvaro.gamegraphics.shizuku.IPrivilegedService;

import kotlin.jvm.functions.Function1;

/**
 * 把和平精英的 UserCustom.ini 与 EnjoyCJZC.ini 编码为 Base64，交给特权服务安装
 */
public final class ByteArrayBuilder implements Function1<IPrivilegedService, String[]> {
    public final byte[] userConfig;
    /** Which install this is; 1 is the Peace Elite install, the only one. */
    public final int kind;
    public final byte[] enjoyConfig;

    public ByteArrayBuilder(byte[] userConfig, int kind, byte[] enjoyConfig) {
        this.userConfig = userConfig;
        this.kind = kind;
        this.enjoyConfig = enjoyConfig;
    }

    @Override
    public String[] invoke(IPrivilegedService service) {
        // NO_WRAP gives single-line strings; the service decodes with DEFAULT, which accepts them.
        int flags = Base64.NO_WRAP;
        return service.installPeaceEliteReplacement(
                Base64.encodeToString(userConfig, flags),
                Base64.encodeToString(enjoyConfig, flags));
    }
}
