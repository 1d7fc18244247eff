/*
 * Coroutine body that runs a caller-supplied function against the connected privileged service and
 * converts the String array it returns into a CommandResult. The manager's runWithService builds
 * it with the action and runs it on the IO dispatcher; create copies the manager and action into a
 * new instance for each run. If the manager's service field is null when the body runs, the action
 * is not called and the result is exit code 1 with a fixed message. Throwables from the action or
 * from reading its reply are caught and become exit code 1 results.
 */
package com.ralvaro.gamegraphics.shizuku;

import kotlin.jvm.functions.Function1;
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

public final class InvokeServiceAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final ShizukuManager manager;
    public final Function1 action;

    public InvokeServiceAction(ShizukuManager manager, Function1 action, Continuation continuation) {
        super(2, continuation);
        this.manager = manager;
        this.action = action;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((InvokeServiceAction) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        InvokeServiceAction result = new InvokeServiceAction(this.manager, this.action, continuation);
        result.scope = scope;
        return result;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        // Rethrows a failure the coroutine was resumed with; a start through invoke passes Unit.
        AppUtils.throwIfFailure($result);
        IPrivilegedService service = this.manager.service;
        if (service == null) {
            return new CommandResult(1, "Shizuku 特权服务尚未连接");
        }
        Object outcome;
        // The action receives the live service and must return its reply array. A return value
        // that is not a String array fails the cast inside the try and is reported as exit code 1.
        Function1 function1 = this.action;
        try {
            // The service replies with [exitCode, message]
            String[] raw = (String[]) function1.invoke(service);
            String first;
            Integer parsed;
            // A reply of {"0", "ok"} gives exit code 0; a null reply, an empty array or a
            // non-numeric element 0 gives 1.
            int exitCode = (raw != null && (first = ArraysKt.getOrNull(raw, 0)) != null && (parsed = StringsKt.toIntOrNull(first)) != null) ? parsed : 1;
            // A missing element 1 leaves the message null, and it is then replaced with the empty
            // string.
            String message = raw != null ? ArraysKt.getOrNull(raw, 1) : null;
            if (message == null) {
                message = "";
            }
            outcome = new CommandResult(exitCode, message);
        } catch (Throwable th) {
            outcome = AppUtils.failure(th);
        }
        Throwable exception = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
        if (exception != null) {
            String errorMessage = exception.getMessage();
            if (errorMessage == null) {
                // The exception's simple class name stands in for a null message.
                errorMessage = exception.getClass().getSimpleName();
            }
            outcome = new CommandResult(1, errorMessage);
        }
        return outcome;
    }
}
