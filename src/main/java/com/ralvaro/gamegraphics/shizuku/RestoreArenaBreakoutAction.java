/*
 * Singleton function object that, given an IPrivilegedService, calls its
 * restoreArenaBreakoutOriginal method and returns the String array reply, in the Function1 form
 * that ShizukuManager.runWithService accepts.
 */
package com.ralvaro.gamegraphics.shizuku;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class RestoreArenaBreakoutAction extends FunctionReferenceImpl implements Function1 {
    public static final RestoreArenaBreakoutAction instance;

    static {
        // Arity 1 is the receiver; the signature string names a method with no arguments returning
        // a String array.
        instance = new RestoreArenaBreakoutAction(1, IPrivilegedService.class, "restoreArenaBreakoutOriginal", "restoreArenaBreakoutOriginal()[Ljava/lang/String;", 0);
    }

    public RestoreArenaBreakoutAction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object p0) {
        // A null argument throws before any service call.
        Intrinsics.checkNotNullParameter(p0, "p0");
        return ((IPrivilegedService) p0).restoreArenaBreakoutOriginal();
    }
}
