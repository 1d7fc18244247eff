/*
 * Coroutine body that asks the connected privileged service to delete one fixed config file path
 * and turns the reply into a CommandResult. create copies the manager into a new instance bound to
 * the given scope and continuation, invoke runs that copy, and invokeSuspend does the work. The
 * service is read from the manager's shared service field only when the body runs, so an
 * unconnected manager gives exit code 1 with a fixed message and no call is made. Throwables from
 * the delete call also become exit code 1 results.
 */
package com.ralvaro.gamegraphics.shizuku;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import app.platform.AppUtils;

import command.CommandResult;

import kotlin.Result;
import kotlin.Unit;

import kotlin.collections.ArraysKt;

import kotlin.text.StringsKt;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class DeleteConfigFile extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final ShizukuManager manager;

    public DeleteConfigFile(ShizukuManager manager, Continuation continuation) {
        super(2, continuation);
        this.manager = manager;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((DeleteConfigFile) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        DeleteConfigFile result = new DeleteConfigFile(this.manager, continuation);
        result.scope = scope;
        return result;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        // Rethrows if the coroutine was resumed with a failure; invoke starts it with Unit, so a
        // first run passes straight through.
        AppUtils.throwIfFailure($result);
        IPrivilegedService service = this.manager.service;
        if (service == null) {
            return new CommandResult(1, "Shizuku 特权服务尚未连接");
        }
        Object outcome;
        try {
            String[] raw = service.deleteFile("/storage/emulated/0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/EnjoyCJZC.ini");
            String message = null;
            String first;
            Integer parsed;
            // The exit code is element 0 parsed as an integer. A null reply, a missing element 0
            // or non-numeric text all give 1, so {"0", "done"} gives 0 while {"x"} gives 1.
            int exitCode = (raw != null && (first = ArraysKt.getOrNull(raw, 0)) != null && (parsed = StringsKt.toIntOrNull(first)) != null) ? parsed : 1;
            if (raw != null) {
                // Element 1, when present, is the message; a one-element reply leaves it null, and
                // that becomes the empty string below.
                message = ArraysKt.getOrNull(raw, 1);
            }
            outcome = new CommandResult(exitCode, message == null ? "" : message);
        } catch (Throwable th) {
            // Storing the throwable as a failure value lets the single check below turn every
            // error into one result shape.
            outcome = AppUtils.failure(th);
        }
        Throwable exception = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
        if (exception != null) {
            String message = exception.getMessage();
            if (message == null) {
                // Exceptions with no message fall back to their class's simple name, so the
                // reported message is not null here.
                message = exception.getClass().getSimpleName();
            }
            outcome = new CommandResult(1, message);
        }
        return outcome;
    }
}
