/*
 * Singleton function object that calls restorePeaceEliteOriginal on the IPrivilegedService it is
 * given and returns its String array reply, shaped as a Function1 for
 * ShizukuManager.runWithService.
 */
package com.ralvaro.gamegraphics.shizuku;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class RestorePeaceEliteAction extends FunctionReferenceImpl implements Function1 {
    public static final RestorePeaceEliteAction instance;

    static {
        // Arity 1 counts the service receiver; the signature string describes a no-argument method
        // returning a String array.
        instance = new RestorePeaceEliteAction(1, IPrivilegedService.class, "restorePeaceEliteOriginal", "restorePeaceEliteOriginal()[Ljava/lang/String;", 0);
    }

    public RestorePeaceEliteAction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object p0) {
        // Throws when called with null instead of a service.
        Intrinsics.checkNotNullParameter(p0, "p0");
        return ((IPrivilegedService) p0).restorePeaceEliteOriginal();
    }
}
