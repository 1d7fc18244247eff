/*
 * A coroutine body that copies the bundled asset shizuku.apk to shizuku-install/shizuku.apk under
 * the cache directory and fsyncs it. It then reads the written file back and computes its SHA-256.
 * It returns the File only when the lowercase hex digest equals a fixed constant, and otherwise
 * throws IllegalStateException. invoke builds a fresh instance and runs invokeSuspend with Unit.
 * The body has no suspension point, so it finishes in one pass.
 */
package app.platform;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class ExtractApkCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Supplies the activity used for the cache directory and the assets.
     */
    public final ShizukuBridge bridge;

    /** 协程：复制内置 Shizuku APK 到缓存目录并校验完整性 */
    public ExtractApkCoroutine(ShizukuBridge bridge, Continuation continuation) {
        super(2, continuation);
        this.bridge = bridge;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // A new instance per call keeps state from being shared between runs.
        return ((ExtractApkCoroutine) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new ExtractApkCoroutine(this.bridge, continuation);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        try {
            // Rethrows when resumed with a failure; the Unit passed by invoke goes through.
            AppUtils.throwIfFailure($result);
            File targetDir = new File(bridge.activity.getCacheDir(), "shizuku-install");
            // mkdirs only runs when the path is not already a directory; if a plain file sits
            // there, mkdirs fails and this throws.
            if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
                throw new IllegalStateException("\u65e0\u6cd5\u521b\u5efa\u5b89\u88c5\u5305\u7f13\u5b58\u76ee\u5f55");
            }
            // Rewritten on every run, because FileOutputStream truncates an existing file.
            File outFile = new File(targetDir, "shizuku.apk");
            AssetManager assets = bridge.activity.getAssets();
            InputStream input = assets.open("shizuku.apk");
            try {
                FileOutputStream output = new FileOutputStream(outFile);
                try {
                    Intrinsics.checkNotNull(input);
                    // Copies the whole stream through an 8192-byte buffer.
                    ByteStreamsKt.copyTo(input, output, 8192);
                    // Forces the bytes to storage before the file is read back for hashing.
                    output.getFD().sync();
                } catch (Throwable th) {
                    // closeFinally closes the stream and adds any close failure to th as a
                    // suppressed exception.
                    CloseableKt.closeFinally(output, th);
                    throw th;
                }
                CloseableKt.closeFinally(output, null);
            } catch (Throwable th) {
                // Closes the asset stream the same way when the copy or the output handling fails.
                CloseableKt.closeFinally(input, th);
                throw th;
            }
            CloseableKt.closeFinally(input, null);
            // Hashing the file on disk, rather than the asset stream, checks what was actually
            // written.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileInputStream stream = new FileInputStream(outFile);
            try {
                byte[] buffer = new byte[8192];
                while (true) {
                    int count = stream.read(buffer);
                    // read returns -1 at end of file, which ends the loop.
                    if (count < 0) {
                        break;
                    }
                    digest.update(buffer, 0, count);
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(stream, th);
                throw th;
            }
            CloseableKt.closeFinally(stream, null);
            byte[] hash = digest.digest();
            Intrinsics.checkNotNullExpressionValue(hash, "digest(...)");
            // BigInteger with signum 1 treats the bytes as unsigned, and %064x left-pads with
            // zeros. A 32-byte digest whose first byte is 0x00 still yields 64 lowercase
            // characters.
            String hex = String.format("%064x", new java.math.BigInteger(1, hash));
            // Requires an exact match, so any change to the bundled asset also needs this constant
            // updated.
            if (Intrinsics.areEqual(hex, "66f6eda305974a26c9f79ec565c1080440b6a42177dec6f59564d84d334e2c77")) {
                return outFile;
            }
            throw new IllegalStateException("\u5185\u7f6e Shizuku \u5b89\u88c5\u5305\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u5b89\u88c5\u672c\u5e94\u7528");
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException or NoSuchAlgorithmException propagate
            // unchanged, even though invokeSuspend declares none.
            throw sneakyThrow(thrown);
        }
    }

    // 不经声明地抛出受检异常
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged.
        throw (T) thrown;
    }
}
