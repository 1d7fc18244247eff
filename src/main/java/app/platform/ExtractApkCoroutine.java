package app.platform;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public final class ExtractApkCoroutine extends y2.g_2 implements F2.p_2 {
    public final ShizukuBridge installer;

    /** 协程：复制内置 Shizuku APK 到缓存目录并校验完整性 */
    public ExtractApkCoroutine(ShizukuBridge installer, w2.c_2 continuation) {
        super(2, continuation);
        this.installer = installer;
    }

    @Override
    public final Object d(Object v1, Object v2) {
        return ((ExtractApkCoroutine) e((O2.v_2) v1, (w2.c_2) v2)).h(u2.g_2.a);
    }

    @Override
    public final w2.c_2 e(Object obj, w2.c_2 continuation) {
        return new ExtractApkCoroutine(this.installer, continuation);
    }

    @Override
    public final Object h(Object obj) {
        try {
            AppUtils.throwIfFailure(obj);
            final ShizukuBridge installer = this.installer;
            File targetDir = new File(installer.activity.getCacheDir(), "shizuku-install");
            // Checking isDirectory first lets an existing directory pass, since mkdirs returns
            // false when nothing was created.
            if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
                throw new IllegalStateException("\u65e0\u6cd5\u521b\u5efa\u5b89\u88c5\u5305\u7f13\u5b58\u76ee\u5f55");
            }
            // The file name is fixed, so each run overwrites the previous copy.
            File outFile = new File(targetDir, "shizuku.apk");
            AssetManager am = installer.activity.getAssets();
            InputStream input = am.open("shizuku.apk");
            try {
                FileOutputStream output = new FileOutputStream(outFile);
                try {
                    G2.i.b(input);
                    Y0.f_2.j(input, output);
                    // sync forces the bytes to disk before the hash pass reads the file back.
                    output.getFD().sync();
                } catch (Throwable th) {
                    Y0.g_2.j(output, th);
                    throw th;
                }
                Y0.g_2.j(output, null);
            } catch (Throwable th) {
                Y0.g_2.j(input, th);
                throw th;
            }
            Y0.g_2.j(input, null);
            // The hash is taken from the written file rather than the asset stream, so a bad write
            // fails the check too.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileInputStream stream = new FileInputStream(outFile);
            try {
                // Reads in 8192-byte chunks; read returns -1 at end of file, which ends the loop.
                byte[] buffer = new byte[8192];
                while (true) {
                    int count = stream.read(buffer);
                    if (count < 0) {
                        break;
                    }
                    digest.update(buffer, 0, count);
                }
            } catch (Throwable th) {
                Y0.g_2.j(stream, th);
                throw th;
            }
            Y0.g_2.j(stream, null);
            byte[] hash = digest.digest();
            G2.i.d(hash, "digest(...)");
            String hex = v2.f_2.n(hash, "", null, null, new O2.r_2(1), 30);
            // Only an exact match with this fixed hex digest returns the file; any mismatch
            // throws.
            if (G2.i.a(hex, "66f6eda305974a26c9f79ec565c1080440b6a42177dec6f59564d84d334e2c77")) {
                return outFile;
            }
            throw new IllegalStateException("\u5185\u7f6e Shizuku \u5b89\u88c5\u5305\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u5b89\u88c5\u672c\u5e94\u7528");
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException or NoSuchAlgorithmException propagate
            // unchanged, even though h declares none.
            throw sneakyThrow(thrown);
        }
    }

    // 不经声明地抛出受检异常
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
