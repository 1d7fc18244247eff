package app.platform;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

import kotlin.ResultKt;

/**
 * Result helpers shared by the Java ports of Kotlin code, and the Umeng pre-initialisation.
 */
public final class AppUtils {
    private AppUtils() {}

    /** The failed-result value that Kotlin's runCatching stores for a throwable. */
    public static Object failure(Throwable error) {
        return ResultKt.createFailure(error);
    }

    /** Rethrows the exception of a failed result; any other value passes. */
    public static void throwIfFailure(Object result) {
        ResultKt.throwOnFailure(result);
    }

    /**
     * Grants the privacy consent to Umeng and pre-initialises it; called only after consent. The app
     * key and channel are read by the SDK from the manifest's UMENG_APPKEY / UMENG_CHANNEL meta-data.
     */
    public static void initUmeng(Context context) {
        UMConfigure.submitPolicyGrantResult(context, true);
        UMConfigure.preInit(context, null, null);
    }
}
